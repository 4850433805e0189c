/*
 * Overwrites the stored notes template colors JSON with the whole new string rather than merging
 * entries.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyNotesTemplateColor(preferences: MutablePreferences, newJson: String) {
    preferences[UserPreferencesRepository.Keys.NOTES_TEMPLATES_COLORS_JSON] = newJson
}
