/*
 * Caller research: a name the shared directory gives for an unknown number is returned and kept on
 * the phone, so the next look-up finds it there without asking the directory again.
 */
package com.example.util

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.FreshInstall
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnknownCallerResearchEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val directory = UnknownCallerResearchEngine.directoryLookup
    private val online = UnknownCallerResearchEngine.onlineCheck

    @Before
    fun setUp() {
        FreshInstall.reset()
        UnknownCallerResearchEngine.onlineCheck = { true }
    }

    @After
    fun tearDown() {
        UnknownCallerResearchEngine.directoryLookup = directory
        UnknownCallerResearchEngine.onlineCheck = online
    }

    @Test
    fun directoryNameIsReturnedAndKeptForNextTime() = runBlocking {
        var asked = 0
        UnknownCallerResearchEngine.directoryLookup = { _, phone ->
            asked++
            ContactLookupHelper.ResolvedCaller("Ravi Plumbing Works", phone, isContact = false)
        }
        val first = UnknownCallerResearchEngine.research(app, "+91 98123 45670")!!
        assertEquals("Ravi Plumbing Works", first.displayName)
        assertTrue(UnknownCallerResearchEngine.SOURCE_SHARED_DIRECTORY in first.sources)

        val second = UnknownCallerResearchEngine.research(app, "+919812345670")!!
        assertEquals("Ravi Plumbing Works", second.displayName)
        assertEquals(1, asked)
    }
}
