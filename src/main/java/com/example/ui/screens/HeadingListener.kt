/*
 * Turns rotation-vector sensor events into a compass heading in degrees and publishes it to a
 * Compose float state that the radar reads.
 */
package com.example.ui.screens

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.MutableFloatState

internal class HeadingListener(
    private val heading: MutableFloatState
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent) {
        val rotation = FloatArray(9)
        val orientation = FloatArray(3)

        // Assumes event.values holds rotation-vector data, so the listener must be registered on
        // that sensor type.
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, orientation)

        // Device azimuth in radians → degrees in 0-360.
        // `orientation[0]` is the azimuth; index 1/2 are pitch/roll.
        val azimuthDeg = Math.toDegrees(orientation[0].toDouble()).toFloat()
        // Example: an azimuth of -90° becomes 270 % 360 = 270°, while 90° becomes 450 % 360 = 90°.
        val normalized = (azimuthDeg + 360f) % 360f

        heading.floatValue = normalized
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
