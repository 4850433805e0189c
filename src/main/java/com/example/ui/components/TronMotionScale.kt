/*
 * Keeps the system animator-duration scale in Compose state, read once per process by load and
 * then served from scale.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Cached read of the system's animator-duration scale.
 */
internal object TronMotionScale {
    /** The loaded scale; 1.0 until [load] has run. */
    val scale: MutableState<Float> = mutableStateOf(1f)
    var loaded = false
        private set

    /**
     * Reads the scale once per process; later calls do nothing, so the scale is not
     * observed live.
     */
    fun load(context: Context) {
        if (loaded) return
        // Set before the read, so a read that throws is never retried.
        loaded = true
        scale.value = tronAnimatorDurationScale(context)
    }
}
