/*
 * WhatsApp Direct: a typed number (with the chosen country code) and message open a WhatsApp chat
 * link and land in the recent chats; a number too short to dial opens nothing.
 */
package com.example.ui.screens

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhatsAppDirectScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun typedNumberOpensAChatLinkAndIsRemembered() {
        compose.setContent { WhatsAppDirectScreen(onBack = {}) }

        compose.onNodeWithTag("whatsapp_direct_phone_input").performTextInput("123")
        compose.onNodeWithTag("whatsapp_direct_open").performScrollTo().performClick()
        assertNull(shadowOf(app).nextStartedActivity)

        compose.onNodeWithTag("whatsapp_direct_phone_input").performTextInput("4567890")
        compose.onNodeWithTag("whatsapp_direct_msg_input").performTextInput("Hello there")
        compose.onNodeWithTag("whatsapp_direct_open").performScrollTo().performClick()

        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("com.whatsapp", opened.`package`)
        assertEquals("https://api.whatsapp.com/send?phone=911234567890&text=Hello%20there", opened.dataString)
        compose.onNodeWithText("Recent chats").assertExists()
    }

    @Test
    fun aLocalNumberStartingWithTheDialCodeDigitsStillGetsTheCountryCode() {
        compose.setContent { WhatsAppDirectScreen(onBack = {}) }

        compose.onNodeWithTag("whatsapp_direct_phone_input").performTextInput("9123456789")
        compose.onNodeWithTag("whatsapp_direct_open").performScrollTo().performClick()

        assertEquals("https://api.whatsapp.com/send?phone=919123456789", shadowOf(app).nextStartedActivity.dataString)
    }
}
