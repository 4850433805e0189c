/*
 * Stores the cloud lookup flag, then posts a console message matching the new state.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

internal suspend fun setCloudLookupEnabled(
    userPrefs: UserPreferencesRepository,
    enabled: Boolean,
    context: Context,
) {
    userPrefs.setCloudLookupEnabled(enabled)
    // The message is shown only after the save returns.
    TronConsoleNotifier.notify(context, if (enabled) "✅ Cloud lookup badges enabled" else "Cloud lookup badges hidden")
}
