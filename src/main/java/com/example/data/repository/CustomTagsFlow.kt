/*
 * Maps each DataStore snapshot to a tag set, trying the personal key, then the general key, then
 * their SharedPreferences counterparts in that order.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Falls back to the legacy SharedPreferences values when the DataStore holds no tags.
internal fun UserPreferencesRepository.customTagsFlow(preferencesFlow: Flow<Preferences>): Flow<Set<String>> =
        preferencesFlow.map { preferences ->
            var set: Set<String>? = preferences[Keys.PERSONAL_CUSTOM_TAGS_SET]
            // An empty stored set counts as absent, so it falls through to the next source.
            if (set.isNullOrEmpty()) {
                set = preferences[Keys.CUSTOM_TAGS_SET]
                if (set.isNullOrEmpty()) {
                    // With no tags anywhere, the result is an empty set, never null.
                    set = sharedPrefs.getStringSet("personal_custom_tags_set", null)
                        ?: sharedPrefs.getStringSet("custom_tags_set", emptySet())
                        ?: emptySet()
                }
            }
            set
        }
