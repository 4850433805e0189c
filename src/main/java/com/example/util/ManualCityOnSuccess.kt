/*
 * Reports true to an optional completion callback and does nothing when the callback is null.
 */
package com.example.util

private class ManualCityOnSuccess(private val onComplete: ((Boolean) -> Unit)?) : () -> Unit {
    override fun invoke() {
        onComplete?.invoke(true)
    }
}
