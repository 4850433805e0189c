package com.example.ui.components

/**
 * Does the same as SaveCustomTagsOrder: passes list to preferences as the custom tag order.
 */
class SaveCustomTagsOrderAlt(private val prefs: com.example.data.repository.UserPreferencesRepository, private val list: kotlin.collections.List<kotlin.String>) {
    suspend operator fun invoke() {
        prefs.setCustomTagsOrder(list)
    }
}
