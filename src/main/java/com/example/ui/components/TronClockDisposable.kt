/*
 * Ends a composition effect by releasing TronProcessClock: it clears the shared clock only if this
 * transition still holds it, then bumps number so readers of that state recompose.
 */
package com.example.ui.components

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the registry when the owning animation leaves composition.
 *
 * If another transition has since taken the registry, nothing changes.
 *
 * @property transition the animation to release if it still owns the registry.
 */
class TronClockDisposable(
    private val transition: InfiniteTransition,
) : DisposableEffectResult {
    override fun dispose() {
        // Reference equality, so a newer transition's claim survives this dispose.
        if (TronProcessClock.clock === transition) {
            TronProcessClock.clock = null
            TronProcessClock.number.value += 1
        }
    }
}
