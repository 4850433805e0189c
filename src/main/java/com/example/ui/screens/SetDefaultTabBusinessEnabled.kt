/*
 * Stores which of two screens opens at launch, then names the choice in a notice.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setDefaultTabBusinessEnabled(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    userPrefs.setDefaultTabBusinessEnabled(enabled)
    // True picks the business screen, false the calls tab; no third choice exists.
    TronConsoleNotifier.notify(
        context,
        if (enabled) "\u2705 WhoCaller Work set as default launch screen"
        else "Calls tab set as default launch screen"
    )
}
