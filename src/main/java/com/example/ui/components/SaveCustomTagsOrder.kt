/*
 * Writes the given list of tag names to preferences as the saved custom tag order.
 */
package com.example.ui.components

class SaveCustomTagsOrder(private val prefs: com.example.data.repository.UserPreferencesRepository, private val list: kotlin.collections.List<kotlin.String>) {
    suspend operator fun invoke() {
        prefs.setCustomTagsOrder(list)
    }
}
