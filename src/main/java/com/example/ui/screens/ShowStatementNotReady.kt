/*
 * Sends one fixed message through TronConsoleNotifier, with no retry or scheduling of its own.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

/** Tells the user that the statement is not ready yet. */
internal fun showStatementNotReady(ctx: Context) {
    TronConsoleNotifier.notify(ctx, "Your statement is not ready yet. Please try again in a moment.")
}
