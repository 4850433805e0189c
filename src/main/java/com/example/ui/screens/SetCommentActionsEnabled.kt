/*
 * Saves whether the comments action shows and then posts a matching notice.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setCommentActionsEnabled(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    userPrefs.setCommentActionsEnabled(enabled)
    // The text comes from the argument, not the stored value read back.
    TronConsoleNotifier.notify(
        context,
        if (enabled) "\u2705 Comments action enabled" else "Comments action hidden"
    )
}
