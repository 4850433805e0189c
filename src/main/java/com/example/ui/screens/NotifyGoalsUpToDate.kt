/*
 * Shows a fixed confirmation message in the console notifier.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

internal fun notifyGoalsUpToDate(context: Context) {
    TronConsoleNotifier.notify(context, "\u2705 Your goals are up to date.")
}
