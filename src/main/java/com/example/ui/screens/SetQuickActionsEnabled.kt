/*
 * Saves the quick-action toggle and then reports the new state through a console notice.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setQuickActionsEnabled(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    userPrefs.setQuickActionsEnabled(enabled)
    // Reached only once the save returns; a throwing save shows no notice.
    TronConsoleNotifier.notify(
        context,
        if (enabled) "\u2705 Quick action buttons enabled" else "Quick action buttons hidden"
    )
}
