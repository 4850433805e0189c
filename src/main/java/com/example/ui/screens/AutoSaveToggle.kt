/*
 * Stores the work-lead auto-save setting, but only the switch to on is gated behind the premium
 * check.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.ComputeBillingManager

internal suspend fun AutoSaveToggle(
    enabled: Boolean,
    context: Context,
    userPrefs: UserPreferencesRepository
) {
    // Turning the feature off skips the check, so it always goes through. A failed check shows a
    // notice and leaves the stored setting unchanged.
    if (enabled && !ComputeBillingManager.isPremiumFeatureAllowed(context)) {
        TronConsoleNotifier.notify(context, "⚠️ Auto-Save Work Leads is a paid feature. Please top up your WhoCaller balance to use it.")
        return
    }
    userPrefs.setAutoSaveBusinessLogsEnabled(enabled)
}
