/*
 * Stores ALWAYS_ASK as the default calling SIM, then confirms with a message describing this as
 * enabling the dual SIM buttons.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

private suspend fun setCallingSimToAlwaysAsk(
    userPrefs: UserPreferencesRepository,
    context: Context
) {
    userPrefs.setDefaultCallingSim("ALWAYS_ASK")
    TronConsoleNotifier.notify(context, "✅ Dual SIM buttons enabled")
}
