/*
 * Previews CallsScreen in three states, each built from a UiState passed straight in. Two states
 * fill the list from the shared callLogs, in light and dark themes. The third turns on the spam
 * filter and leaves callLogs at its UiState default.
 */
package com.example.ui.previews.core

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme

// ============================================================================
// "Caller Log" + "Spam & Junk Filter" screen previews (CORE)
//
// CallsScreen is driven by the UiState passed in.
// ============================================================================

@Preview(name = "Caller Log", group = "*")
@Composable
fun CallsScreenPreview() = PreviewTheme {
    CallsScreen(state = UiState(callLogs = callLogs))
}

@Preview(name = "Spam & Junk Filter", group = "*")
@Composable
fun CallsScreenSpamFilterPreview() = PreviewTheme {
    // The V2 spam filter is turned on and data saver is off; callLogs is not passed, so the list
    // uses whatever UiState defaults to.
    CallsScreen(state = UiState(isV2SpamFilterActive = true, isDataSaverActive = false))
}

@Preview(name = "Caller Log (dark)", group = "*", uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
fun CallsScreenDarkPreview() = PreviewTheme(darkTheme = true) {
    // Same data as the light Caller Log preview, so the only difference between them is the dark
    // theme.
    CallsScreen(state = UiState(callLogs = callLogs))
}
