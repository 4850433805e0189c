/*
 * Renders DialerScreen with the sample callers, sample logs and shared T9 matches, once with a
 * ten-digit dial string and once with a four-digit one; callerLookup and the matches stay the
 * same.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewFixtures
import com.example.ui.screens.DialerScreen

@Composable
fun DialerScreenPreview1() {
    // getValue throws if this number is missing from callerMap.
    val caller = PreviewFixtures.callerMap.getValue("+919876543210")
    val callers = PreviewFixtures.sampleCallers
    val logs = PreviewFixtures.sampleCallLogs
    val matches = coreT9Matches

    DialerScreen(
        dialString = "9876543210",
        callerLookup = caller,
        callers = callers,
        callHistory = logs,
        t9Matches = matches,
        onDialStringChange = {},
        onAddCaller = { _, _, _ -> }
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
        callerLookup = caller,
        callers = callers,
        callHistory = logs,
        t9Matches = matches,
        onDialStringChange = {},
        onAddCaller = { _, _, _ -> }
    )
}
