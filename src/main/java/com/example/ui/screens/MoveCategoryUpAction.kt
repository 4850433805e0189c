/*
 * Click handler that moves one category up a place in the favourite category order and saves the
 * new order in a coroutine on the given scope.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MoveCategoryUpAction(
    private val idx: Int,
    private val categories: List<String>,
    private val cat: String,
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository
) : () -> Unit {
    override fun invoke() {
        // Index 0 is already first, so nothing happens.
        if (idx > 0) {
            // Swap the category with the one above it
            val reordered = categories.toMutableList().apply {
                // Writes cat, not categories[idx], into idx - 1. For example, [A, B, C] with idx 2
                // and cat C gives [A, C, B].
                val tmpC = this[idx - 1]; this[idx - 1] = cat; this[idx] = tmpC
            }
            scope.launch {
                prefs.setFavoriteCategoriesOrder(reordered)
            }
        }
    }
}
