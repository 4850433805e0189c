/*
 * Writes the pinned contacts set to DataStore and mirrors the same values into the repository's
 * SharedPreferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyPinnedContacts(
    repository: UserPreferencesRepository,
    preferences: MutablePreferences,
    normalizedSet: Set<String>,
    isUserAction: Boolean
) {
    preferences[UserPreferencesRepository.Keys.PINNED_CONTACTS_SET] = normalizedSet
    // The user-modified flag is only ever set to true here; a call that is not a user action
    // leaves it unchanged.
    if (isUserAction) {
        preferences[UserPreferencesRepository.Keys.PINNED_CONTACTS_MODIFIED_BY_USER] = true
    }
    // Mirror the same values into SharedPreferences
    repository.sharedPrefs.edit().apply {
        putStringSet("pinned_contacts_set", normalizedSet)
        if (isUserAction) {
            putBoolean("pinned_contacts_modified_by_user", true)
        }
        // apply() writes this SharedPreferences edit separately from the DataStore write.
        apply()
    }
}
