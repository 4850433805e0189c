/*
 * Shared motion constants: durations in milliseconds, a slide distance in dp, and enter and exit
 * scale factors.
 */
package com.example.ui.components

import androidx.compose.ui.unit.dp

/** Centralised motion timing tokens. */
object TronMotionTiming {
    const val BREATH_MILLIS = 3600
    const val ENTER_MILLIS = 420
    const val EXIT_MILLIS = 240
    const val CONTENT_MILLIS = 320
    /**
     * A Dp value, so it cannot be const.
     */
    val SLIDE = 10.dp
    const val ENTER_SCALE = 0.94f
    const val EXIT_SCALE = 0.96f
    const val SWEEP_MILLIS = 3200
    const val PULSE_MILLIS = 2400
    const val PARALLAX_MILLIS = 17000
}
