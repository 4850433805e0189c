/*
 * Saves whether follow-up actions are shown, then reports the new state in a console notice.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setFollowUpActionsEnabled(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    userPrefs.setFollowUpActionsEnabled(enabled)
    // Needs a Context only for the notice; the save itself takes none.
    TronConsoleNotifier.notify(
        context,
        if (enabled) "\u2705 Follow-up actions enabled" else "Follow-up actions hidden"
    )
}
