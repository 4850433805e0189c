/*
 * Shows BlockedScreen in light and dark modes, using one shared list of two CallType.BLOCKED logs.
 * Both logs have zero duration and the summary "Blocked", and they differ in id, caller, location
 * and timestamp. Every callback is a no-op, so the list renders but tapping does
 * nothing. Because both previews read the same private list, a change to it shows up in both.
 */
package com.example.ui.previews.core

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.BlockedScreen
import com.example.ui.previews.PreviewFixtures

// ============================================================================
// "Auto Rejected Calls" screen previews (CORE)
//
// BlockedScreen is driven only by its explicit params (blocked callers and logs,
// the callbacks), so both states call it directly.
// ============================================================================

/** Two auto-rejected calls so the "Auto Rejected Calls" list renders. */
private val coreBlockedLogs = listOf(
    CallLogEntity(
        id = 21L,
        phone = "+919812345679",
        callerName = "Cafe Corner",
        callType = CallType.BLOCKED,
        timestamp = 1763347200000L,
        durationSeconds = 0,
        location = "Indiranagar, Bengaluru",
        tag = "Blocked"
    ),
    CallLogEntity(
        id = 22L,
        phone = "+919700000040",
        callerName = "Unknown Caller",
        callType = CallType.BLOCKED,
        timestamp = 1763001600000L,
        durationSeconds = 0,
        location = "Unknown",
        tag = "Blocked"
    )
)

@Preview(name = "Auto Rejected Calls", group = "*")
@Composable
fun BlockedScreenPreview() = PreviewTheme {
    BlockedScreen(
        blockedCallers = PreviewFixtures.blockedCallers,
        blockedLogs = coreBlockedLogs,
        onCall = {},
        onUnblock = {},
        onBack = {},
    )
}

/**
 * The night uiMode sets the preview's system configuration, while darkTheme = true switches
 * PreviewTheme itself. Both flags are set so that resources and theme colours agree.
 */
@Preview(name = "Auto Rejected Calls (dark)", group = "*", uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
fun BlockedScreenDarkPreview() = PreviewTheme(darkTheme = true) {
    BlockedScreen(
        blockedCallers = PreviewFixtures.blockedCallers,
        blockedLogs = coreBlockedLogs,
        onCall = {},
        onUnblock = {},
        onBack = {},
    )
}

/*
 * Renders BlockedScreen from the shared coreBlockedLogs fixture with no-op call and unblock
 * callbacks; both previews pass identical inputs, so they show the same state.
 */
@Composable
fun BlockedScreenPreview1() {
    val data = coreBlockedLogs

    BlockedScreen(
        blockedCallers = PreviewFixtures.blockedCallers,
        blockedLogs = data,
        onCall = {},
        onUnblock = {},
        onBack = {}
    )
}

@Composable
fun BlockedScreenPreview2() {
    val data = coreBlockedLogs

    BlockedScreen(
        blockedCallers = PreviewFixtures.blockedCallers,
        blockedLogs = data,
        onCall = {},
        onUnblock = {},
        onBack = {}
    )
}
