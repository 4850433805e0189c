/*
 * Sharing a contact opens the system chooser with a plain-text card holding its name, number and
 * tags.
 */
package com.example.util

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareContactHelperTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun contactIsSharedAsTextThroughChooser() {
        ShareContactHelper.shareContact(app, "Asha Rao", "+919812345670", tags = listOf("Work", "Family"))

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("Asha Rao"))
        assertTrue(text.contains("+919812345670"))
        assertTrue(text.contains("Tags: Work, Family"))
    }
}
