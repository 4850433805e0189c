/*
 * Instant chat against the backend stand-in through PersonalChatService: a message one number
 * sends is fetched on the other number's side as incoming, and a number that blocked the sender
 * receives nothing more.
 */
package com.example.standin

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.util.PersonalChatService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatStandInTest {
    @get:Rule val stand = StandInBackendRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun sentMessageIsFetchedByTheOtherSideUntilBlocked() = runBlocking {
        val chat = PersonalChatService(context)
        assertTrue(chat.sendMessage("9876543210", "9123456780", "Asha", "Lunch at one?").isSuccess)

        chat.syncRemoteMessages(userPhone = "9123456780", peerPhone = "9876543210")
        val received = chat.getConversationFlow("9876543210").first().single()
        assertEquals("Lunch at one?", received.messageText)
        assertTrue(received.isIncoming)

        chat.blockUser(blockerPhone = "9123456780", blockedPhone = "9876543210")
        assertTrue(chat.sendMessage("9876543210", "9123456780", "Asha", "Hello?").isFailure)
    }
}
