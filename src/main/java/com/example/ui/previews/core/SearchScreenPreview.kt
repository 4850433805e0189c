/*
 * Shows the search screen with a typed query and in its idle state, over the fixture callers and
 * the preview's own database, with every callback a no-op.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.CallerEntity
import com.example.ui.previews.PreviewFixtures
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.SearchScreen
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import androidx.compose.ui.platform.LocalContext

// ── Search ──────────────────────────────────────────────────────────────

/** Results mode for a typed query. */
@Preview(name = "Search — results", group = "Search")
@Composable
fun SearchScreenPreview() {
    PreviewTheme {
        SearchScreen(
            searchQuery = "Aarav",
            results = PreviewFixtures.sampleCallers.filter { it.name.contains("Aarav") },
            db = WhoCallerDatabase.getDatabase(LocalContext.current),
            userPrefs = UserPreferencesRepository(LocalContext.current),
            onQueryChange = {},
            onCall = {},
            onCallerClick = {},
        )
    }
}

/** Idle mode — nothing typed yet. */
@Preview(name = "Search — idle hero", group = "Search")
@Composable
fun SearchScreenEmptyPreview() {
    PreviewTheme {
        SearchScreen(
            searchQuery = "",
            results = emptyList(),
            db = WhoCallerDatabase.getDatabase(LocalContext.current),
            userPrefs = UserPreferencesRepository(LocalContext.current),
            onQueryChange = {},
            onCall = {},
            onCallerClick = {},
        )
    }
}

/*
 * Renders SearchScreen twice: with a one-letter query over the sample callers, and with an empty
 * query and an empty caller list so the screen shows no input and no results.
 */
@Composable
fun SearchScreenPreview1() {
    val data = PreviewFixtures.sampleCallers

    SearchScreen(
        searchQuery = "a",
        results = data,
        db = WhoCallerDatabase.getDatabase(LocalContext.current),
        userPrefs = UserPreferencesRepository(LocalContext.current),
        onQueryChange = {},
        onCall = {},
        onCallerClick = { },
    )
}

@Composable
fun SearchScreenPreview2() {
    // The explicit CallerEntity type argument is needed because an empty list has no element to
    // infer it from.
    val data = emptyList<CallerEntity>()

    SearchScreen(
        searchQuery = "",
        results = data,
        db = WhoCallerDatabase.getDatabase(LocalContext.current),
        userPrefs = UserPreferencesRepository(LocalContext.current),
        onQueryChange = {},
        onCall = {},
        onCallerClick = { },
    )
}
