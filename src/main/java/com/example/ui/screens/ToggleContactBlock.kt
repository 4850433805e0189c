/*
 * Flips a peer's block state through the service, then updates the shared Compose flag and
 * notifies the console.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.ui.components.TronConsoleNotifier
import com.example.util.PersonalChatService

/** Toggle block state for this contact and remember the resulting intent locally. */
internal suspend fun toggleContactBlock(
    service: PersonalChatService,
    myPhone: String,
    peerPhone: String,
    context: Context,
    isBlocked: MutableState<Boolean>
) {
    // The local flag picks the direction. Because the service call runs first, a throwing call
    // leaves the flag unchanged.
    if (isBlocked.value) {
        service.unblockUser(myPhone, peerPhone)
        isBlocked.value = false
        TronConsoleNotifier.notify(context, "Contact unblocked")
    } else {
        service.blockUser(myPhone, peerPhone)
        isBlocked.value = true
        TronConsoleNotifier.notify(context, "Contact blocked")
    }
}
