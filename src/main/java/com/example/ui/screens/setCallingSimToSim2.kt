/*
 * Stores SIM_2 as the default calling SIM, then shows a confirmation once the suspending write has
 * returned.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

private suspend fun setCallingSimToSim2(
    userPrefs: UserPreferencesRepository,
    context: Context
) {
    userPrefs.setDefaultCallingSim("SIM_2")
    TronConsoleNotifier.notify(context, "✅ Default calling SIM set to SIM 2")
}
