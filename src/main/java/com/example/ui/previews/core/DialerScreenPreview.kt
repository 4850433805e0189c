/*
 * Shows the dialer in two states, at rest and with T9 suggestions, over the fixture call log with
 * every action a no-op. The second preview seeds a partial dial string and passes its suggestion
 * list directly as coreT9Matches, built from one fixture caller plus one CallerEntity defined in
 * this file.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.CallerEntity
import com.example.ui.previews.PreviewFixtures
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.DialerScreen

// ── Dialer ──────────────────────────────────────────────────────────────

/** Dialer at rest. */
@Preview(name = "Dialer — light", group = "Dialer")
@Composable
fun DialerScreenPreview() {
    PreviewTheme {
        DialerScreen(
            dialString = "",
            t9Matches = emptyList(),
            recentLogs = PreviewFixtures.sampleCallLogs,
            onDialStringChange = {},
            onCall = {},
            onAddContact = {},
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
        DialerScreen(
            dialString = "937",
            t9Matches = coreT9Matches,
            recentLogs = PreviewFixtures.sampleCallLogs,
            onDialStringChange = {},
            onCall = {},
            onAddContact = {},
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
        "+919700000030", "Cara Nair", isContact = true, location = "Bengaluru, Karnataka",
        carrier = "Jio", rating = 4.3f, spamScore = 17, tag = "Family",
    ),
)

/*
 * Renders DialerScreen with the sample callers, sample logs and shared T9 matches, once with a
 * ten-digit dial string and once with a four-digit one; callerLookup and the matches stay the
 * same.
 */
@Composable
fun DialerScreenPreview1() {
    // getValue throws if this number is missing from callerMap.
    val caller = PreviewFixtures.callerMap.getValue("+919876543210")
    val callers = PreviewFixtures.sampleCallers
    val logs = PreviewFixtures.sampleCallLogs
    val matches = coreT9Matches

    DialerScreen(
        dialString = "9876543210",
        t9Matches = matches,
        recentLogs = logs,
        onDialStringChange = {},
        onCall = {},
        onAddContact = {},
    )
}

@Composable
fun DialerScreenPreview2() {
    val caller = PreviewFixtures.callerMap.getValue("+919876543210")
    val callers = PreviewFixtures.sampleCallers
    val logs = PreviewFixtures.sampleCallLogs
    val matches = coreT9Matches

    DialerScreen(
        dialString = "2272",
        t9Matches = matches,
        recentLogs = logs,
        onDialStringChange = {},
        onCall = {},
        onAddContact = {},
    )
}
