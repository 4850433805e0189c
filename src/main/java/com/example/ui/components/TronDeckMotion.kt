/*
 * Keeps a shared hold count in Compose snapshot state, so code that reads isHeld is notified when
 * the count crosses zero.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * A process-global hold latch — held while at least one caller has called [hold] without a
 * matching [release]. A counter, so nested holders don't release each other.
 */
internal object TronDeckMotion {
    /** Snapshot state, so readers of [isHeld] are notified when the hold changes. */
    private val holders: MutableState<Int> = mutableStateOf(0)

    val isHeld: Boolean
        get() = holders.value > 0

    fun hold() {
        holders.value = holders.value + 1
    }

    fun release() {
        // Extra releases are ignored, so the count never goes negative.
        if (holders.value > 0) holders.value = holders.value - 1
    }
}
