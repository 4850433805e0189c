/*
 * Messages: in an open conversation, a typed reply leaves through onSendMessage with the
 * conversation's phone and the chosen SIM, and the draft is cleared.
 */
package com.example.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.data.model.SmsEntity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun replyIsSentToTheOpenConversation() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sent = mutableListOf<Triple<String, String, Int>>()
        val messages = listOf(SmsEntity(1L, "+15550100", "Are you coming?", 1_700_000_000_000L, true, false, "Sam", 1))
        compose.setContent {
            MessagesScreen(
                messages = messages,
                initialPhone = "+15550100",
                onSendMessage = { phone, text, sim -> sent += Triple(phone, text, sim) },
                onCallClick = { _, _ -> },
            )
        }
        compose.onNodeWithText("Are you coming?").assertExists()
        compose.onNodeWithText(app.getString(R.string.message_hint)).performTextInput("On my way")
        compose.onNodeWithContentDescription("Send").performClick()

        assertEquals(listOf(Triple("+15550100", "On my way", 1)), sent)
        compose.onNodeWithText("On my way").assertDoesNotExist()
    }
}
