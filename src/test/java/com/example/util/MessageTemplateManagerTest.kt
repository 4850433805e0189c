/*
 * Message templates: a named message is kept and listed back, one with no words is refused, and a
 * deleted one is gone from the list.
 */
package com.example.util

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.FreshInstall
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageTemplateManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun templateIsKeptListedAndDeleted() = runBlocking {
        assertNull(MessageTemplateManager.saveTemplate(app, "Greeting", "   "))

        val saved = MessageTemplateManager.saveTemplate(app, "  Greeting ", "Hello, thanks for calling!", category = " ")!!
        val listed = MessageTemplateManager.listTemplates(app).single { it.id == saved.id }
        assertEquals("Greeting", listed.title)
        assertEquals("Hello, thanks for calling!", listed.body)
        assertEquals(MessageTemplateManager.DEFAULT_CATEGORY, listed.category)

        assertTrue(MessageTemplateManager.deleteTemplateById(app, saved.id))
        assertTrue(MessageTemplateManager.listTemplates(app).none { it.id == saved.id })
    }
}
