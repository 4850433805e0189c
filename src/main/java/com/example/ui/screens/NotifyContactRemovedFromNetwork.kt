/*
 * Shows a fixed receipt text on the caller's own thread, since this function does not suspend and
 * switches no dispatcher.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

// Fires the "Contact removed from Network" receipt.
private fun notifyContactRemovedFromNetwork(context: Context) {
    TronConsoleNotifier.notify(
        context,
        "Contact removed from Network"
    )
}
