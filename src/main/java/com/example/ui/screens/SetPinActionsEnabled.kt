/*
 * Saves the pinned-actions preference, then shows a console notice whose text matches the new
 * value.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setPinActionsEnabled(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    // This suspend write finishes before the notice is shown, so a throw here means no notice
    // appears.
    userPrefs.setPinActionsEnabled(enabled)
    TronConsoleNotifier.notify(context, if (enabled) "✅ Pinned actions enabled" else "Pinned actions hidden")
}
