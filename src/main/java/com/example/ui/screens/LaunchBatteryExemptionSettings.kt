/*
 * Tries to reach a battery-exemption settings screen in three stages. First it launches the chosen
 * screen through the result launcher, then it opens a screen directly from the same profile, and
 * finally it opens App Info and shows a notice. The shared awaitingBatteryScreen and
 * lastBatteryScreen states record what was opened, so the resume handler can decide whether to
 * advance the plan.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.example.ui.components.TronConsoleNotifier
import com.example.util.BatteryOptimizationScreenPlan
import com.example.util.PermissionCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Launches the chosen battery-exemption settings screen, then the general fallback,
 * and as a last resort falls back to the App Info page for restricted-settings users.
 */
internal suspend fun launchBatteryExemptionSettings(
    context: Context,
    batteryExemptionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    awaitingBatteryScreen: MutableState<Boolean>,
    lastBatteryScreen: MutableState<BatteryOptimizationScreenPlan.Screen>,
) {
    // The openable-screen profile is gathered off the main thread on the IO dispatcher.
    val profile = withContext(Dispatchers.IO) {
        PermissionCompat.openableBatteryOptimizationScreens(context)
    }
    val first = BatteryOptimizationScreenPlan.choose(profile)
    val firstIntent = PermissionCompat.batteryOptimizationScreenIntent(context, first)
    val launchedManaged = firstIntent?.let {
        runCatching {
            // The flag is set before launch so an immediate return already sees it pending. If
            // launch throws, onFailure resets it and lastBatteryScreen keeps its old value.
            awaitingBatteryScreen.value = true
            batteryExemptionLauncher.launch(it)
            lastBatteryScreen.value = first
        }.onFailure {
            awaitingBatteryScreen.value = false
        }.isSuccess
    } ?: false
    if (!launchedManaged) {
        // This runs when no intent could be built for first or when its launch threw.
        val fallbackOpened = PermissionCompat.openBatteryOptimizationScreen(context, profile, first)
        if (fallbackOpened != null) {
            lastBatteryScreen.value = fallbackOpened
            awaitingBatteryScreen.value = true
        } else {
            // Last resort: open App Info for restricted settings
            PermissionCompat.openAppInfoForRestrictedSettings(context)
            // Here neither path opened a screen and awaitingBatteryScreen stays false, so resume
            // only refreshes the status.
            TronConsoleNotifier.notify(
                context,
                "We couldn't open that screen for you. You can switch it on any time in Settings, under Apps and then WhoCaller."
            )
        }
    }
}
