/*
 * Moves the battery plan one step past the last screen shown, recomputing the openable profile on
 * the IO dispatcher on each call. On success the new screen becomes lastBatteryScreen, so repeated
 * calls walk forward through the plan. Otherwise the user gets written instructions instead.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.ui.components.TronConsoleNotifier
import com.example.util.BatteryOptimizationScreenPlan
import com.example.util.PermissionCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens the next allowed OEM battery-optimization screen after the user returns without exemption. */
internal suspend fun advanceBatteryPlan(
    context: Context,
    lastBatteryScreen: MutableState<BatteryOptimizationScreenPlan.Screen>,
) {
    val profile = withContext(Dispatchers.IO) {
        PermissionCompat.openableBatteryOptimizationScreens(context)
    }
    // The stored screen is passed in as the current position. A null result leaves
    // lastBatteryScreen unchanged.
    val nextOpened = PermissionCompat.openBatteryOptimizationScreen(context, profile, lastBatteryScreen.value)
    if (nextOpened != null) {
        lastBatteryScreen.value = nextOpened
        TronConsoleNotifier.notify(
            context,
            "Let's take you straight to the screen where you can let WhoCaller keep running in the background."
        )
    } else {
        TronConsoleNotifier.notify(
            context,
            "WhoCaller still needs your permission to keep running while your phone is idle. Open Settings, then Apps, then WhoCaller, then Battery, and choose Unrestricted."
        )
    }
}
