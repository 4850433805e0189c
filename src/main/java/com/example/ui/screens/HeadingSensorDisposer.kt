/*
 * Compose disposal callback that unregisters the heading listener. A null sensor manager makes it
 * a no-op, and any failure is only logged.
 */
package com.example.ui.screens

import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

import com.example.util.SafeLog

private class HeadingSensorDisposer(
    private val sensorManager: SensorManager?,
    private val listener: HeadingListener
) : DisposableEffectResult {
    override fun dispose() {
        // Stop sampling when the radar leaves the screen.
        try {
            sensorManager?.unregisterListener(listener)
        } catch (e: Exception) {
            SafeLog.w("CustomerRadarMap", "Something in this part did not work", e)
        }
    }
}
