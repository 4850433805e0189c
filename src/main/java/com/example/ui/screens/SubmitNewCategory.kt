/*
 * Stores a new custom favourite category, appends it to the end of the given order list, saves
 * that order, then empties the input field.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.repository.UserPreferencesRepository

private suspend fun submitNewCategory(
    prefs: UserPreferencesRepository,
    trimmed: String,
    allCategories: List<String>,
    newCategoryInput: MutableState<String>
) {
    prefs.addCustomFavoriteCategory(trimmed)
    val updated = allCategories + trimmed
    prefs.setFavoriteCategoriesOrder(updated)
    newCategoryInput.value = ""
}
