/*
 * Replaces one personal custom tag with another during a preferences edit, and always writes the
 * result under the personal key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

/** Helper function to update personal custom tags set, falling back to the legacy custom tags set */
internal suspend fun MutablePreferences.updatePersonalCustomTag(oldTrimmed: String, newTrimmed: String) {
    // The legacy set is read only when no personal set exists yet, and this function never writes
    // to the legacy key.
    val currentPersonalTags = this[Keys.PERSONAL_CUSTOM_TAGS_SET]
        ?: this[Keys.CUSTOM_TAGS_SET]
        ?: emptySet()
    val updatedPersonalTags = currentPersonalTags.toMutableSet().apply {
        remove(oldTrimmed)
        add(newTrimmed)
    }
    this[Keys.PERSONAL_CUSTOM_TAGS_SET] = updatedPersonalTags
}
