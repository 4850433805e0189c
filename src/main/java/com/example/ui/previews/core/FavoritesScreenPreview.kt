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

// ── Favourites ──────────────────────────────────────────────────────────

/** Favourites list with three callers. */
@Preview(name = "Favourites", group = "Favourites")
@Composable
fun FavoritesScreenPreview() {
    PreviewTheme {
        EpicFavCallsScreen(
            favoriteCallers = coreFavouriteCallers,
            onCallContact = {},
            onContactClick = {},
            onDeleteContact = {},
            onEditContact = {},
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
        EpicFavCallsScreen(
            favoriteCallers = emptyList(),
            onCallContact = {},
            onContactClick = {},
            onDeleteContact = {},
            onEditContact = {},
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
        "+919700000030", "Cara Nair", isSaved = true, location = "Bengaluru, Karnataka",
        carrier = "Jio", spamScore = 4.3f, fraudScore = 17, isDndListed = true,
        isFavorite = true, callCount = 2, finalScore = 9, category = "Family",
    ),
    CallerEntity(
        "+919812345678", "Sunrise Hospital", isSaved = true, location = "Koramangala, Bengaluru",
        carrier = "Unknown", spamScore = 4.1f, fraudScore = 64, isFavorite = true,
        callCount = 3, finalScore = 7, category = "Service",
    ),
)
