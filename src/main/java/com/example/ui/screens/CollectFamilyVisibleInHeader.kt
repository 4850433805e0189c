/*
 * Mirrors each family-header preference value the repository emits into state, suspending until
 * the flow completes.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun collectFamilyVisibleInHeader(userPrefs: UserPreferencesRepository, state: EncryptedSettingsState) {
    userPrefs.familyVisibleInHeader.collect { state.familyVisibleInHeader = it }
}
