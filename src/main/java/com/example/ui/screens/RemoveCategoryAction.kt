/*
 * Deletes a custom favorite category and saves the remaining order, inside one coroutine so that
 * the order is written after the removal.
 */
package com.example.ui.screens

import kotlinx.coroutines.launch

internal class RemoveCategoryAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val prefs: com.example.data.repository.UserPreferencesRepository,
    private val cat: String,
    private val categories: List<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            prefs.removeCustomFavoriteCategory(cat)
            val newOrder = ArrayList<String>()
            // Every entry equal to cat is dropped, duplicates included, and the rest keep their
            // relative order.
            for (item in categories) {
                if (item != cat) newOrder.add(item)
            }
            prefs.setFavoriteCategoriesOrder(newOrder)
        }
    }
}
