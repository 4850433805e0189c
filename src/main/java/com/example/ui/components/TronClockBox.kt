/*
 * Keeps one mutable InfiniteTransition reference, which stays null until something assigns it.
 */
package com.example.ui.components

import androidx.compose.animation.core.InfiniteTransition

// Holder for the clock's infinite transition
internal class TronClockBox {
    var clock: InfiniteTransition? = null
}
