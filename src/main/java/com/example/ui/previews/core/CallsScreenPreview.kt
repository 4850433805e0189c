/*
 * Previews CallsScreen in three states over the fixture call log grouped by number
 * (previewGroupedLogs): all calls in light and dark themes, and the spam filter.
 */
package com.example.ui.previews.core

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.CallFilter
import com.example.ui.previews.PreviewFixtures
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.CallsScreen
import com.example.ui.screens.GroupedCallLog

// ============================================================================
// "Caller Log" + "Spam & Junk Filter" screen previews (CORE)
//
// CallsScreen is driven by the grouped logs and the filter passed in.
// ============================================================================

@Preview(name = "Caller Log", group = "*")
@Composable
fun CallsScreenPreview() = PreviewTheme {
    CallsScreen(
        groupedLogs = previewGroupedLogs,
        callFilter = CallFilter.ALL,
        isLoading = false,
        hasMoreHistory = false,
        onFilterChange = {},
        onLoadMore = {},
        onCall = {},
        onLogClick = {},
        onToggleFavorite = {},
        onToggleBlock = {},
        onDeleteHistory = {},
    )
}

@Preview(name = "Spam & Junk Filter", group = "*")
@Composable
fun CallsScreenSpamFilterPreview() = PreviewTheme {
    // The spam filter is on, so only the calls it counts as spam are listed.
    CallsScreen(
        groupedLogs = previewGroupedLogs,
        callFilter = CallFilter.SPAM,
        isLoading = false,
        hasMoreHistory = false,
        onFilterChange = {},
        onLoadMore = {},
        onCall = {},
        onLogClick = {},
        onToggleFavorite = {},
        onToggleBlock = {},
        onDeleteHistory = {},
    )
}

@Preview(name = "Caller Log (dark)", group = "*", uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
fun CallsScreenDarkPreview() = PreviewTheme(darkTheme = true) {
    // Same data as the light Caller Log preview, so the only difference between them is the dark
    // theme.
    CallsScreen(
        groupedLogs = previewGroupedLogs,
        callFilter = CallFilter.ALL,
        isLoading = false,
        hasMoreHistory = false,
        onFilterChange = {},
        onLoadMore = {},
        onCall = {},
        onLogClick = {},
        onToggleFavorite = {},
        onToggleBlock = {},
        onDeleteHistory = {},
    )
}

/** The fixture call log grouped by number, newest call first in each group, as the Calls tab lists it. */
internal val previewGroupedLogs: List<GroupedCallLog> =
    PreviewFixtures.sampleCallLogs.groupBy { it.phone }.map { (phone, logs) ->
        val sorted = logs.sortedByDescending { it.timestamp }
        GroupedCallLog(
            groupKey = phone,
            displayName = sorted.first().callerName.ifBlank { phone },
            canonicalPhone = phone,
            rawPhone = phone,
            caller = PreviewFixtures.callerMap[phone],
            isFavorite = PreviewFixtures.callerMap[phone]?.isFavorite == true,
            latestLog = sorted.first(),
            allLogs = sorted,
        )
    }

/*
 * Renders CallsScreen three times over the same sample logs, callers and starred set, varying only
 * callFilter; filteredLogs always receives the whole sample list, so the selected tab changes but
 * the rows do not.
 */
@Composable
fun CallsScreenPreview1() {
    val logs = PreviewFixtures.sampleCallLogs

    CallsScreen(
        groupedLogs = previewGroupedLogs,
        callFilter = CallFilter.ALL,
        isLoading = false,
        hasMoreHistory = false,
        onFilterChange = {},
        onLoadMore = {},
        onCall = {},
        onLogClick = {},
        onToggleFavorite = {},
        onToggleBlock = {},
        onDeleteHistory = {},
    )
}

@Composable
fun CallsScreenPreview2() {
    val logs = PreviewFixtures.sampleCallLogs

    CallsScreen(
        groupedLogs = previewGroupedLogs,
        callFilter = CallFilter.SPAM,
        isLoading = false,
        hasMoreHistory = false,
        onFilterChange = {},
        onLoadMore = {},
        onCall = {},
        onLogClick = {},
        onToggleFavorite = {},
        onToggleBlock = {},
        onDeleteHistory = {},
    )
}

@Composable
fun CallsScreenPreview3() {
    val logs = PreviewFixtures.sampleCallLogs

    // Same arguments as CallsScreenPreview1.
    CallsScreen(
        groupedLogs = previewGroupedLogs,
        callFilter = CallFilter.ALL,
        isLoading = false,
        hasMoreHistory = false,
        onFilterChange = {},
        onLoadMore = {},
        onCall = {},
        onLogClick = {},
        onToggleFavorite = {},
        onToggleBlock = {},
        onDeleteHistory = {},
    )
}
