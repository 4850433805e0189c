/*
 * Delivers the success flag to a callback, logging instead of rethrowing anything it throws.
 */
package com.example.util

internal fun notifyCompletion(onComplete: (Boolean) -> Unit, success: Boolean) {
    try { onComplete(success) } catch (e: Exception) {
        // A failing callback is only logged.
        SafeLog.w("CloudBusinessCrm", "a confirmation could not be delivered: ${e.javaClass.simpleName}")
    }
}
