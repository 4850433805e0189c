/*
 * Clears every pinned contact by saving an empty pinned set, then shows a short confirmation
 * notice.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

internal suspend fun unpinAllContacts(prefs: UserPreferencesRepository, context: Context) {
    prefs.setPinnedContacts(emptySet(), isUserAction = true)
    TronConsoleNotifier.notify(context, "Unpinned all contacts")
}
