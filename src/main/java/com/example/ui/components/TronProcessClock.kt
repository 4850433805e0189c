/*
 * Holds one process-wide transition slot and a counter, reachable only from code in this file.
 */
package com.example.ui.components

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Single process-wide source for TRON motion: a shared infinite transition
 * and a counter held in snapshot state.
 */
internal object TronProcessClock {
    var clock: InfiniteTransition? = null
    /**
     * Kept in snapshot state, so Compose readers recompose whenever it changes.
     */
    val number: MutableState<Int> = mutableStateOf(0)
}
