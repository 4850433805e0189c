/*
 * Shows a fixed message through TronConsoleNotifier when the team directory refresh fails.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

internal class RefreshTeamDirectoryErrorNotice(
    private val context: Context
) {
    fun show() {
        TronConsoleNotifier.notify(context, "We couldn't refresh your team's records right now. Please try again in a moment.")
    }
}
