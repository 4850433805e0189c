/*
 * Wraps a move of the favorite at index as a no-argument function object, forwarding all captured
 * values to moveFavoriteInCategory with direction 1. The state and repository are held as
 * references, so their current contents are read when the move runs.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope

internal class MoveFavoriteDown(
    private val index: Int,
    private val canReorder: Boolean,
    private val displayedFavorites: List<CallerEntity>,
    private val coroutineScope: CoroutineScope,
    private val selectedCategory: MutableState<String>,
    private val prefs: UserPreferencesRepository
) : () -> Unit {
    override fun invoke() {
        // The direction 1 is the only difference from MoveFavoriteUp, which passes -1.
        moveFavoriteInCategory(canReorder, displayedFavorites, coroutineScope, selectedCategory, prefs, index, 1)
    }
}
