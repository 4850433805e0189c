/*
 * Renders FavoritesScreen twice from coreFavouriteCallers with no-op callbacks, so editing,
 * moving, calling and opening a caller do nothing; both previews take identical inputs.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import com.example.ui.screens.FavoritesScreen

@Composable
fun FavoritesScreenPreview1() {
    val data = coreFavouriteCallers

    FavoritesScreen(
        favouriteCallers = data,
        onEditCaller = { _, _ -> },
        onMoveUp = {},
        onMoveDown = {},
        onCall = {},
        onCallerClick = {}
    )
}

@Composable
fun FavoritesScreenPreview2() {
    val data = coreFavouriteCallers

    FavoritesScreen(
        favouriteCallers = data,
        onEditCaller = { _, _ -> },
        onMoveUp = {},
        onMoveDown = {},
        onCall = {},
        onCallerClick = {}
    )
}
