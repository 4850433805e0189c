/*
 * Removes the given lifecycle observer from its owner when the effect is disposed, so the observer
 * gets no more events after the sheet leaves composition.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Takes the lifecycle observer down again when the sheet goes away. */
internal class LocationShareObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
