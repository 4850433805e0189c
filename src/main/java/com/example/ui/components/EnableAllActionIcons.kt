/*
 * Turns on the assistant flag and every action-icon preference, then marks the assistant's
 * onboarding as completed in its stored config. The writes run one after another in the caller's
 * coroutine, and a console notice follows them.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.repository.UserPreferencesRepository

/**
 * Enables all action icons.
 */
suspend fun enableAllActionIcons(userPrefs: UserPreferencesRepository, context: Context) {
    userPrefs.setSpideyAiEnabled(true)
    val config = com.example.util.SpideyAiEngine.loadConfig(context)
    // The loaded config is copied, so every other saved setting keeps its value and only
    // onboardingCompleted changes.
    com.example.util.SpideyAiEngine.saveConfig(context, config.copy(onboardingCompleted = true))

    userPrefs.setWhatsAppActionsEnabled(true)
    userPrefs.setContactTagsEnabled(true)
    userPrefs.setCloudLookupEnabled(true)
    userPrefs.setQuickActionsEnabled(true)
    userPrefs.setFavoriteActionsEnabled(true)
    userPrefs.setNotesActionsEnabled(true)
    userPrefs.setFilesVaultActionsEnabled(true)
    userPrefs.setGoogleMeetActionsEnabled(true)
    userPrefs.setRateReviewActionsEnabled(true)
    userPrefs.setFollowUpActionsEnabled(true)
    userPrefs.setPinActionsEnabled(true)
    userPrefs.setCopyActionEnabled(true)
    
    // The notice is sent only after every preference write has returned.
    TronConsoleNotifier.notify(context, "✅ All Action Icons Enabled")
}
