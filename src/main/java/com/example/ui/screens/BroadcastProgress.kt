/*
 * Broadcast progress value with a derived fraction for indicators.
 */
package com.example.ui.screens

/**
 * Progress of a broadcast: [completed] of [total] processed, plus a [message].
 */
data class BroadcastProgress(val completed: Int, val total: Int, val message: String) {
    /**
     * A zero or negative total gives 0; 3 of 4 gives 0.75; 5 of 4 is clamped to 1.
     */
    val fraction: Float get() = if (total <= 0) 0f else (completed.toFloat() / total).coerceIn(0f, 1f)
}
