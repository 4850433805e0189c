/*
 * Caller research as the call screen runs it (with a context, the real lookups): a number this
 * phone does not know is asked of the shared directory, whose name comes back as the suggestion.
 */
package com.example.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.data.api.HostingerSyncService
import com.example.standin.StandInBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallerResearchDirectoryTest {
    @get:Rule val stand = StandInBackendRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun anUnknownNumberGetsTheSharedDirectorysName() = runBlocking {
        // Robolectric's phone reports no internet connection.
        val online = UnknownCallerResearchEngine.onlineCheck
        UnknownCallerResearchEngine.onlineCheck = { true }
        val phone = "+919812345673"
        assertTrue(HostingerSyncService.suggestCallerName(phone, "Ravi Plumbing Works").isSuccess)

        val research = try { UnknownCallerResearchEngine.research(app, phone)!! } finally { UnknownCallerResearchEngine.onlineCheck = online }

        assertEquals("Ravi Plumbing Works", research.displayName)
        assertTrue(UnknownCallerResearchEngine.SOURCE_SHARED_DIRECTORY in research.sources)
    }
}
