/*
 * Returned from a DisposableEffect, so leaving composition ends the staff alarm meter session.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.ui.components.SurfaceMeter

/**
 * Closes the staff alarm meter on dispose while the AI alarms filter is selected.
 */
internal class StaffAlarmDisposable(
    private val staffAlarmMeter: SurfaceMeter,
    private val context: Context,
    private val selectedFilter: MutableState<AdminDashboardFilter>
) : DisposableEffectResult {
    override fun dispose() {
        // The filter is read when dispose runs, and if any other filter is selected at that
        // moment, close is not called.
        if (selectedFilter.value == AdminDashboardFilter.AI_ALARMS_STATUS) {
            staffAlarmMeter.close(context, "STAFF_ALARMS")
        }
    }
}
