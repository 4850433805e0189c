/*
 * Wraps a move of the favorite at index as a no-argument function object, forwarding all captured
 * values to moveFavoriteInCategory with direction -1. The state and repository are held as
 * references, so their current contents are read when the move runs.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.FavoriteState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveFavoriteUp(
    private val index: Int,
    private val canReorder: Boolean,
    private val displayedFavorites: List<CallerEntity>,
    private val coroutineScope: CoroutineScope,
    private val selectedCategory: MutableState<String>,
    private val prefs: UserPreferencesRepository
) : () -> Unit {
    override fun invoke() {
        // The direction -1 is the only difference from MoveFavoriteDown, which passes 1.
        moveFavoriteInCategory(canReorder, displayedFavorites, coroutineScope, selectedCategory, prefs, index, -1)
    }
}

/**
 * Moves the favourite at [index] by [direction] (-1 up, 1 down) within the shown list and saves
 * the new order under the selected category. Does nothing when reordering is off or the move
 * would leave the list.
 */
internal fun moveFavoriteInCategory(
    canReorder: Boolean,
    displayedFavorites: List<CallerEntity>,
    coroutineScope: CoroutineScope,
    selectedCategory: MutableState<String>,
    prefs: UserPreferencesRepository,
    index: Int,
    direction: Int,
) {
    if (!canReorder) return
    val current = displayedFavorites.map { FavoriteState.key(it.phone) }
    val moved = FavoriteState.movedOrder(current, index, direction)
    if (moved === current) return
    val category = selectedCategory.value
    coroutineScope.launch { prefs.setFavoriteCategoryOrder(category, moved) }
}
