/*
 * Shows the dialer in two states, at rest and with T9 suggestions, both over the fixture caller
 * map and call log with every action a no-op. The second preview seeds a partial query and passes
 * its suggestion list directly as coreT9Matches. That list is built from one fixture caller plus
 * one CallerEntity defined in this file. The sync status string is a fixed label passed to both
 * states.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.CallerEntity
import com.example.ui.previews.PreviewFixtures
import com.example.ui.previews.PreviewTheme

// ── Dialer ──────────────────────────────────────────────────────────────

/** Dialer at rest. */
@Preview(name = "Dialer — light", group = "Dialer")
@Composable
fun DialerScreenPreview() {
    PreviewTheme {
        EpicDialerScreen(
            callerMap = PreviewFixtures.callerMap,
            callLog = PreviewFixtures.callLog,
            launchTimeMs = 0L,
            onCallAgain = {},
            onCheckDetails = {},
            onAddContact = {},
            onBlockNumber = {},
            syncStatus = "Connected via 1 gateway",
        )
    }
}

/**
 * Dialer with T9 suggestions live. A partial prefix is injected through the
 * `initialQuery` test seam.
 */
@Preview(name = "Dialer — T9 suggestions", group = "Dialer")
@Composable
fun DialerScreenT9Preview() {
    PreviewTheme {
        EpicDialerScreen(
            callerMap = PreviewFixtures.callerMap,
            callLog = PreviewFixtures.callLog,
            launchTimeMs = 0L,
            onCallAgain = {},
            onCheckDetails = {},
            onAddContact = {},
            onBlockNumber = {},
            initialQuery = "937",
            t9TestMatches = coreT9Matches,
            syncStatus = "Connected via 1 gateway",
        )
    }
}

/**
 * getValue throws NoSuchElementException if the fixture map lacks this key, so renaming fixture
 * numbers breaks this preview at render time. The second caller is built here and does not need to
 * exist in callerMap.
 */
private val coreT9Matches = listOf(
    PreviewFixtures.callerMap.getValue("+919876543210"),
    CallerEntity(
        "+919700000030", "Cara Nair", isSaved = true, location = "Bengaluru, Karnataka",
        carrier = "Jio", spamScore = 4.3f, fraudScore = 17, isDndListed = true,
        finalScore = 9, category = "Family",
    ),
)
