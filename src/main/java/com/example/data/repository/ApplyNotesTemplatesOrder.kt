/*
 * Saves the notes templates order as a JSON string, overwriting any earlier stored order.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyNotesTemplatesOrder(preferences: MutablePreferences, json: String) {
    preferences[UserPreferencesRepository.Keys.NOTES_TEMPLATES_ORDER] = json
}
