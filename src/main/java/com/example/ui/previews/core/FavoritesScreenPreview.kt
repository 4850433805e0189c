/*
 * Shows the favourites screen with a three-caller list in the light theme, and with an empty list
 * in the dark theme. Together these cover both the populated rows and the empty state. The
 * populated list mixes one caller taken from the fixture map with two CallerEntity values built
 * here, which carry different call counts, scores and categories. All actions are no-ops.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.CallerEntity
import com.example.ui.previews.PreviewFixtures
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.FavoritesScreen

// ── Favourites ──────────────────────────────────────────────────────────

/** Favourites list with three callers. */
@Preview(name = "Favourites", group = "Favourites")
@Composable
fun FavoritesScreenPreview() {
    PreviewTheme {
        FavoritesScreen(
            favouriteCallers = coreFavouriteCallers,
            onMoveUp = {},
            onMoveDown = {},
            onCall = {},
            onCallerClick = {},
            onRemove = {},
        )
    }
}

/** Empty state — dark theme. */
@Preview(name = "Favourites — empty, dark", group = "Favourites")
@Composable
fun FavoritesScreenDarkPreview() {
    // darkTheme = true is the only theme change, and paired with emptyList() this is the sole
    // preview of the empty state.
    PreviewTheme(darkTheme = true) {
        FavoritesScreen(
            favouriteCallers = emptyList(),
            onMoveUp = {},
            onMoveDown = {},
            onCall = {},
            onCallerClick = {},
            onRemove = {},
        )
    }
}

/**
 * The first entry is used exactly as the fixture defines it, so its isFavorite flag comes from
 * PreviewFixtures. The two callers built below set isFavorite = true explicitly. getValue throws
 * if the key is missing.
 */
private val coreFavouriteCallers = listOf(
    PreviewFixtures.callerMap.getValue("+919876543210"),
    CallerEntity(
        "+919700000030", "Cara Nair", isContact = true, location = "Bengaluru, Karnataka",
        carrier = "Jio", rating = 4.3f, spamScore = 17,
        isFavorite = true, totalCallsCount = 2, tag = "Family",
    ),
    CallerEntity(
        "+919812345678", "Sunrise Hospital", isContact = true, location = "Koramangala, Bengaluru",
        carrier = "Unknown", rating = 4.1f, spamScore = 64, isFavorite = true,
        totalCallsCount = 3, tag = "Service",
    ),
)

/*
 * Renders FavoritesScreen twice from coreFavouriteCallers with no-op callbacks, so editing,
 * moving, calling and opening a caller do nothing; both previews take identical inputs.
 */
@Composable
fun FavoritesScreenPreview1() {
    val data = coreFavouriteCallers

    FavoritesScreen(
        favouriteCallers = data,
        onMoveUp = {},
        onMoveDown = {},
        onCall = {},
        onCallerClick = {},
        onRemove = {}
    )
}

@Composable
fun FavoritesScreenPreview2() {
    val data = coreFavouriteCallers

    FavoritesScreen(
        favouriteCallers = data,
        onMoveUp = {},
        onMoveDown = {},
        onCall = {},
        onCallerClick = {},
        onRemove = {}
    )
}
