/*
 * Toggles the pin for the searched contact and then notifies, using the canonical phone as the key
 * and falling back to the raw query.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

class SearchScreenPinToggle(
    private val userPrefs: UserPreferencesRepository,
    private val canonicalQueryPhone: String,
    private val context: Context,
    private val isQueryPinned: Boolean,
    private val trimmedQuery: String
) {
    operator suspend fun invoke() {
        // A blank canonical phone, such as one that is only whitespace, falls back to the trimmed
        // query.
        val targetId = if (canonicalQueryPhone.isNotBlank()) canonicalQueryPhone else trimmedQuery
        userPrefs.togglePinContact(targetId)
        TronConsoleNotifier.notify(context, if (!isQueryPinned) "Pinned to top" else "Unpinned")
    }
}
