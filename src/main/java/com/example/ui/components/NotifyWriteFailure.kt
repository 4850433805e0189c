/*
 * Reports a failed write through TronConsoleNotifier first, then passes the same message to
 * onFailed.
 */
package com.example.ui.components

import android.content.Context

private suspend fun notifyWriteFailure(context: Context, message: String, onFailed: (String) -> Unit) {
    TronConsoleNotifier.notify(context, message)
    onFailed(message)
}
