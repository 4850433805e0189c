/*
 * Builds the ordered list of category chip labels for the favorites screen.
 */
package com.example.ui.screens

object FavoritesCategoryRow {
    const val DEFAULT_CATEGORY = "Frequently contacted"
    const val ALL_CATEGORY = "ALL"

    fun chipCategories(offered: List<String>): List<String> {
        // Default + ALL always come first; the other offered categories follow
        // in their given order, with any copy of the default left out.
        val custom = offered.filter { !it.equals(DEFAULT_CATEGORY, ignoreCase = true) }
        // E.g. offered ["Work", "frequently contacted"] gives ["Frequently contacted", "ALL",
        // "Work"].
        return listOf(DEFAULT_CATEGORY, ALL_CATEGORY) + custom
    }
}
