/*
 * Runs when the screen resumes and re-reads the exemption status into shared state. Only when a
 * battery screen launch was pending does it clear that flag. If the app is still not exempt, it
 * then calls the current advance callback so the plan moves one step forward.
 */
package com.example.ui.screens

import android.os.PowerManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Reads battery exemption, clears the pending "waiting for user to return" flag (if applicable),
 * and advances the plan once if still not exempt and a battery screen was pending.
 */
internal suspend fun refreshBatteryExemptionOnResume(
    context: Context,
    isBatteryExempt: MutableState<Boolean>,
    awaitingBatteryScreenNow: State<Boolean>,
    advanceBatteryPlanNow: State<() -> Unit>,
    awaitingBatteryScreen: MutableState<Boolean>,
) {
    val nowExempt = readBatteryExemption(context)
    isBatteryExempt.value = nowExempt
    // The pending flag and the callback are read through State at call time, so updates made after
    // this coroutine began are seen.
    if (awaitingBatteryScreenNow.value) {
        awaitingBatteryScreen.value = false
        if (!nowExempt) {
            advanceBatteryPlanNow.value.invoke()
        }
    }
}

/** True when the system lets this app run without battery optimisation. */
internal fun readBatteryExemption(context: Context): Boolean =
    (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isIgnoringBatteryOptimizations(context.packageName) == true
