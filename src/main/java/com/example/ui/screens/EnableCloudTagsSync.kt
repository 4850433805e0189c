/*
 * Turns on cloud labels and favorites sync only when the paid-path check passes, and closes the
 * upgrade dialog once it succeeds.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun enableCloudTagsSync(
    context: Context,
    userPrefs: UserPreferencesRepository,
    showCloudPremiumUpgradeDialog: MutableState<Boolean>
) {
    if (!settingsPaidPathIsOpen(context)) {
        TronConsoleNotifier.notify(
            context,
            "Your access is not active at the moment, so this stays off for now. Please try again in a little while."
        )
        // Returning early leaves the preference unchanged and the upgrade dialog open.
        return
    }
    userPrefs.setCloudTagsFavoritesPremiumEnabled(true)
    // The dialog closes only after the preference has been stored.
    showCloudPremiumUpgradeDialog.value = false
    TronConsoleNotifier.notify(context, "✅ Cloud Labels & Favorites Sync activated!")
}
