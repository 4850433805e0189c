/*
 * Serves as a DisposableEffect cleanup: on dispose it removes the held observer from the owner's
 * lifecycle.
 */
package com.example

class RemoveLifecycleObserverOnDispose(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
