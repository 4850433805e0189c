/*
 * Shows a console notification confirming that the given query was blocked and marked as spam.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

class SearchScreenSpamToast(
    private val context: Context,
    private val trimmedQuery: String
) {
    suspend operator fun invoke() {
        TronConsoleNotifier.notify(context, "🚫 Blocked & marked spam: $trimmedQuery")
    }
}
