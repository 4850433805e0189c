/*
 * Moves a category one place down in the favorites order and saves the new list through the
 * preferences repository, in a coroutine launched on the given scope.
 */
package com.example.ui.screens

import kotlinx.coroutines.launch

internal class MoveCategoryDownAction(
    private val idx: Int,
    private val categories: List<String>,
    private val cat: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val prefs: com.example.data.repository.UserPreferencesRepository
) : () -> Unit {
    override fun invoke() {
        // Swap with the following category and persist the new order
        if (idx < categories.size - 1) {
            // The swap works on a copy, so categories is left unchanged; cat is written at idx + 1
            // without checking that it equals categories[idx]. Example: idx 0 in [A, B] gives [B,
            // A].
            val list = categories.toMutableList()
            val nextNext = list[idx + 1]
            list[idx + 1] = cat
            list[idx] = nextNext
            scope.launch {
                prefs.setFavoriteCategoriesOrder(list)
            }
        }
    }
}
