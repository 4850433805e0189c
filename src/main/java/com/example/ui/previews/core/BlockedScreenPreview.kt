/*
 * Shows BlockedScreen in light and dark modes, using one shared list of two CallType.BLOCKED logs.
 * Both logs have zero duration and the summary "Blocked", and they differ in id, caller, location
 * and timestamp. The back and log-click callbacks are no-ops, so the list renders but tapping does
 * nothing. Because both previews read the same private list, a change to it shows up in both.
 */
package com.example.ui.previews.core

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.ui.previews.PreviewTheme

// ============================================================================
// "Auto Rejected Calls" screen previews (CORE)
//
// BlockedScreen is driven only by its explicit params (blockedLogs, onBack,
// onLogClick), so both states call it directly.
// ============================================================================

/** Two auto-rejected calls so the "Auto Rejected Calls" list renders. */
private val coreBlockedLogs = listOf(
    CallLogEntity(
        id = 21L,
        phoneNumber = "+919812345679",
        resolvedName = "Cafe Corner",
        type = CallType.BLOCKED,
        timestamp = 1763347200000L,
        durationSeconds = 0,
        geoLocation = "Indiranagar, Bengaluru",
        summary = "Blocked"
    ),
    CallLogEntity(
        id = 22L,
        phoneNumber = "+919700000040",
        resolvedName = "Unknown Caller",
        type = CallType.BLOCKED,
        timestamp = 1763001600000L,
        durationSeconds = 0,
        geoLocation = "Unknown",
        summary = "Blocked"
    )
)

@Preview(name = "Auto Rejected Calls", group = "*")
@Composable
fun BlockedScreenPreview() = PreviewTheme {
    BlockedScreen(
        blockedLogs = coreBlockedLogs,
        onBack = {},
        onLogClick = {}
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
        blockedLogs = coreBlockedLogs,
        onBack = {},
        onLogClick = {}
    )
}
