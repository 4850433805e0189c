/*
 * Re-reads battery-optimization exemption and stores it in Compose state so readers recompose with
 * the current value.
 */
package com.example.ui.screens

import com.example.util.PermissionCompat
import android.content.Context
import androidx.compose.runtime.MutableState

/** Reads battery exemption and assigns it to [isBatteryExempt]. */
internal suspend fun refreshBatteryExemption(
    context: Context,
    isBatteryExempt: MutableState<Boolean>,
) {
    isBatteryExempt.value = PermissionCompat.isIgnoringBatteryOptimizations(context)
}
