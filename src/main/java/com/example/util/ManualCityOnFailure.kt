/*
 * Reports false to an optional completion callback and does nothing when the callback is null.
 */
package com.example.util

private class ManualCityOnFailure(private val onComplete: ((Boolean) -> Unit)?) : () -> Unit {
    override fun invoke() {
        onComplete?.invoke(false)
    }
}
