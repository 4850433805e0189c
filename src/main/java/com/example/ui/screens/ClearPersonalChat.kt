/*
 * Deletes the whole conversation with a peer, then shows a confirmation on the console. A throwing
 * delete skips the notice.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier
import com.example.util.PersonalChatService

internal suspend fun clearPersonalChat(
    service: PersonalChatService,
    peerPhone: String,
    context: Context
) {
    service.deleteConversation(peerPhone)
    TronConsoleNotifier.notify(context, "Chat cleared")
}
