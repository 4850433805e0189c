/*
 * Clears the hidden tags set within a preferences edit, unhiding every tag.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal val unhideAllTagsEdit: suspend (MutablePreferences) -> Unit = { prefs -> prefs[UserPreferencesRepository.Keys.HIDDEN_TAGS_SET] = emptySet() }
