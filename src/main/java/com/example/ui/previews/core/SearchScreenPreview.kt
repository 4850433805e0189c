/*
 * Shows the search screen with a typed query and in its idle state. Both use the fixture caller
 * map, saved contacts and call log, with back and open callbacks as no-ops.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewFixtures
import com.example.ui.previews.PreviewTheme

// ── Search ──────────────────────────────────────────────────────────────

/** Results mode for a typed query. */
@Preview(name = "Search — results", group = "Search")
@Composable
fun SearchScreenPreview() {
    PreviewTheme {
        EpicSearchScreen(
            callerMap = PreviewFixtures.callerMap,
            savedContacts = PreviewFixtures.savedContacts,
            callLog = PreviewFixtures.callLog,
            directoryMatches = PreviewFixtures.directoryList,
            messages = PreviewFixtures.messages,
            initialSearchQuery = "Aarav",
            onBack = {},
            onOpenContact = {},
            onOpenCallGroup = {},
        )
    }
}

/** Idle mode — nothing typed yet. */
@Preview(name = "Search — idle hero", group = "Search")
@Composable
fun SearchScreenEmptyPreview() {
    // The idle preview omits directoryMatches, messages and initialSearchQuery, so all three take
    // the screen's defaults.
    PreviewTheme {
        EpicSearchScreen(
            callerMap = PreviewFixtures.callerMap,
            savedContacts = PreviewFixtures.savedContacts,
            callLog = PreviewFixtures.callLog,
            onBack = {},
            onOpenContact = {},
            onOpenCallGroup = {},
        )
    }
}
