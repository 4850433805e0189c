/*
 * Renders BlockedScreen from the shared coreBlockedLogs fixture with no-op call and unblock
 * callbacks; both previews pass identical inputs, so they show the same state.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import com.example.ui.screens.BlockedScreen

@Composable
fun BlockedScreenPreview1() {
    val data = coreBlockedLogs

    BlockedScreen(
        blockedLogs = data,
        onCall = {},
        onUnblock = { _, _ -> }
    )
}

@Composable
fun BlockedScreenPreview2() {
    val data = coreBlockedLogs

    BlockedScreen(
        blockedLogs = data,
        onCall = {},
        onUnblock = { _, _ -> }
    )
}
