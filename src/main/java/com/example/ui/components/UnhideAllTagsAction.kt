package com.example.ui.components

import androidx.compose.runtime.MutableIntState

/**
 * Clears all hidden tags in preferences, then increments colorVersion so Compose code reading that
 * state recomposes.
 */
class UnhideAllTagsAction(private val prefs: com.example.data.repository.UserPreferencesRepository, private val colorVersion: MutableIntState) {
    suspend operator fun invoke() {
                                                                prefs.unhideAllTags()
                                                                // Runs after the unhide completes, so readers see
                                                                // the new state.
                                                                colorVersion.intValue = colorVersion.intValue + 1
    }
}
