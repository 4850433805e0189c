/*
 * Applies a reduced preset: it turns the assistant off and clears its onboarding flag, keeps four
 * action groups on, and turns the other eight off. It writes the same twelve action flags as
 * enableAllActionIcons, so a new flag belongs in both.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.repository.UserPreferencesRepository

suspend fun enableCompactMode(userPrefs: UserPreferencesRepository, context: Context) {
    userPrefs.setSpideyAiEnabled(false)
    val config = com.example.util.SpideyAiEngine.loadConfig(context)
    // Only onboardingCompleted is reset; the other config fields are copied through unchanged.
    com.example.util.SpideyAiEngine.saveConfig(context, config.copy(onboardingCompleted = false))

    // Core actions stay visible
    userPrefs.setWhatsAppActionsEnabled(true)
    userPrefs.setNotesActionsEnabled(true)
    userPrefs.setRateReviewActionsEnabled(true)
    userPrefs.setContactTagsEnabled(true)
    
    // All other actions are hidden
    userPrefs.setFilesVaultActionsEnabled(false)
    userPrefs.setGoogleMeetActionsEnabled(false)
    userPrefs.setCloudLookupEnabled(false)
    userPrefs.setFavoriteActionsEnabled(false)
    userPrefs.setQuickActionsEnabled(false)
    userPrefs.setFollowUpActionsEnabled(false)
    userPrefs.setPinActionsEnabled(false)
    userPrefs.setCopyActionEnabled(false)

    // The notice comes only after all twelve flags are written.
    TronConsoleNotifier.notify(context, "⚡ Compact Mode Applied")
}
