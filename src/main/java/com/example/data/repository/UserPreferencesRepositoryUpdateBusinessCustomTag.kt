/*
 * Replaces one business custom tag with another in the stored tag set during a preferences edit.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

/** Helper function to update business custom tags set */
internal suspend fun MutablePreferences.updateBusinessCustomTag(oldTrimmed: String, newTrimmed: String) {
    val currentBusinessTags = this[Keys.BUSINESS_CUSTOM_TAGS_SET] ?: emptySet()
    // If the old tag is missing, the new tag is still added, and a new tag already in the set
    // stays a single entry.
    val updatedBusinessTags = currentBusinessTags.toMutableSet().apply {
        remove(oldTrimmed)
        add(newTrimmed)
    }
    this[Keys.BUSINESS_CUSTOM_TAGS_SET] = updatedBusinessTags
}
