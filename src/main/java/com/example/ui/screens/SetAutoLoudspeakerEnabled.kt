/*
 * Suspend wrapper that stores the auto-loudspeaker flag, with no user message.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun setAutoLoudspeakerEnabled(
    userPrefs: UserPreferencesRepository,
    enabled: Boolean,
) {
    userPrefs.setAutoLoudspeakerEnabled(enabled)
}
