/*
 * Turns automatic filing of call-log numbers on or off and confirms the change to the user.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setAutoSaveCallLogNumbersEnabled(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    userPrefs.setAutoSaveCallLogNumbersEnabled(enabled)
    // Shown only after the suspending save returns without throwing.
    TronConsoleNotifier.notify(
        context,
        if (enabled) "Every number in your call log will be filed for you from now on"
        else "Numbers in your call log will no longer be filed for you"
    )
}
