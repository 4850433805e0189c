/*
 * Saves whether card action icons collapse, then tells the user which behaviour is now active.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setCollapsibleActionIconsEnabled(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    userPrefs.setCollapsibleActionIconsEnabled(enabled)
    // The false branch describes the result, always-visible buttons, not merely a disabled
    // setting.
    TronConsoleNotifier.notify(
        context,
        if (enabled) "\u2705 Collapsible action buttons enabled on cards"
        else "Action buttons set to permanently visible"
    )
}
