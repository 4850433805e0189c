/*
 * Renders CallsScreen three times over the same sample logs, callers and starred set, varying only
 * callFilter; filteredLogs always receives the whole sample list, so the selected tab changes but
 * the rows do not.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import com.example.ui.CallFilter
import com.example.ui.previews.PreviewFixtures
import com.example.ui.screens.CallsScreen

@Composable
fun CallsScreenPreview1() {
    val logs = PreviewFixtures.sampleCallLogs

    CallsScreen(
        filteredLogs = logs,
        callFilter = CallFilter.ALL,
        starredLogIds = setOf("+919876543210"),
        callers = PreviewFixtures.callerMap,
        onFilterChange = {},
        onLogClick = {},
        onAddCaller = { _, _, _ -> },
        onToggleStar = { _, _ -> }
    )
}

@Composable
fun CallsScreenPreview2() {
    val logs = PreviewFixtures.sampleCallLogs

    CallsScreen(
        filteredLogs = logs,
        callFilter = CallFilter.SPAM,
        starredLogIds = setOf("+919876543210"),
        callers = PreviewFixtures.callerMap,
        onFilterChange = {},
        onLogClick = {},
        onAddCaller = { _, _, _ -> },
        onToggleStar = { _, _ -> }
    )
}

@Composable
fun CallsScreenPreview3() {
    val logs = PreviewFixtures.sampleCallLogs

    // Same arguments as CallsScreenPreview1.
    CallsScreen(
        filteredLogs = logs,
        callFilter = CallFilter.ALL,
        starredLogIds = setOf("+919876543210"),
        callers = PreviewFixtures.callerMap,
        onFilterChange = {},
        onLogClick = {},
        onAddCaller = { _, _, _ -> },
        onToggleStar = { _, _ -> }
    )
}
