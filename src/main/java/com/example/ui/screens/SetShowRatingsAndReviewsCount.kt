/*
 * Saves the ratings-and-reviews toggle, then confirms it with a notice.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setShowRatingsAndReviewsCount(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    userPrefs.setShowRatingsAndReviewsCount(enabled)
    // Posts a notice on every call, even if the stored value was already the same.
    TronConsoleNotifier.notify(
        context,
        if (enabled) "\u2705 Ratings & reviews enabled" else "Ratings & reviews hidden"
    )
}
