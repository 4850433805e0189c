/*
 * Renders MessagesScreen over the shared messages and the sample caller map, with no-op send and
 * spam-report callbacks.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewFixtures
import com.example.ui.screens.MessagesScreen

@Composable
fun MessagesScreenPreview1() {
    val data = coreMessages
    val callers = PreviewFixtures.callerMap

    MessagesScreen(
        messages = data,
        callers = callers,
        onSend = { _, _, _ -> },
        onSpamReport = { _, _ -> }
    )
}

@Composable
fun MessagesScreenPreview2() {
    val data = coreMessages
    val callers = PreviewFixtures.callerMap

    MessagesScreen(
        messages = data,
        callers = callers,
        activePhoneNumber = "+919876543210",
        onSend = { _, _, _ -> },
        onSpamReport = { _, _ -> }
    )
}
