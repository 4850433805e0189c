/*
 * Shows a fixed confirmation message after a rating and comment are saved.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

internal fun showRatingSavedNotice(context: Context) {
    TronConsoleNotifier.notify(context, "Rating & comment saved")
}
