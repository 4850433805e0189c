/*
 * Saves newState as the work-mode header flag in user preferences.
 */
package com.example

import com.example.data.repository.UserPreferencesRepository

private suspend fun saveWorkModeHeader(
    userPrefs: UserPreferencesRepository,
    newState: Boolean,
) {
    userPrefs.setWorkModeHeaderEnabled(newState)
}
