/*
 * The cause argument is ignored, so the signal is cancelled on normal completion, on failure and
 * on cancellation alike.
 */
package com.example.util

import android.os.CancellationSignal

/**
 * Cancels the one-fix [CancellationSignal] when the waiting coroutine is
 * disposed.
 */
private class CancelSignalOnDispose(private val signal: CancellationSignal) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        signal.cancel()
    }
}
