/*
 * Renames a category in the repository, rewrites the saved order with the new name, then ends
 * rename mode.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.repository.UserPreferencesRepository

internal suspend fun renameCategory(
    repository: UserPreferencesRepository,
    cat: String,
    clean: String,
    categories: List<String>,
    renamingCategory: MutableState<String?>
) {

    // The order is written only after the rename returns, and renamingCategory is cleared only if
    // both suspending calls finish without throwing.
    repository.renameCustomFavoriteCategory(
            cat,
            clean
        )
            // Also rename the category in the displayed order so it stays in place
            val updatedOrder = categories.map { if (it == cat) clean else it }
            repository.setFavoriteCategoriesOrder(updatedOrder)
            renamingCategory.value = null
}
