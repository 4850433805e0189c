/*
 * Saves whether the favorites action shows, then confirms the new state to the user.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setFavoriteActionsEnabled(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    // Awaited first, so the notice never precedes the stored value.
    userPrefs.setFavoriteActionsEnabled(enabled)
    TronConsoleNotifier.notify(
        context,
        if (enabled) "\u2705 Favorites heart action enabled" else "Favorites action hidden"
    )
}
