/*
 * Switches the app to a fixed profile. It turns the Spidey AI engine off, both in user preferences
 * and in its saved config. It then enables a set of action features, disables two others and posts
 * an on-screen notice.
 */
package com.example.ui.components

import android.content.Context

import com.example.data.repository.UserPreferencesRepository
import com.example.util.SpideyAiEngine

suspend fun applyBusinessMode(userPrefs: UserPreferencesRepository, context: Context) {
    userPrefs.setSpideyAiEnabled(false)
    // The config is loaded fresh so that the copy saved next keeps every other current value.
    val config = SpideyAiEngine.loadConfig(context)
    // Only the first config property is switched off; the rest keep their values.
    SpideyAiEngine.saveConfig(context, config.copy(false))
    userPrefs.setWhatsAppActionsEnabled(true)
    userPrefs.setNotesActionsEnabled(true)
    userPrefs.setContactTagsEnabled(true)
    userPrefs.setFilesVaultActionsEnabled(true)
    userPrefs.setFollowUpActionsEnabled(true)
    userPrefs.setRateReviewActionsEnabled(true)
    userPrefs.setFavoriteActionsEnabled(true)
    userPrefs.setQuickActionsEnabled(true)
    userPrefs.setPinActionsEnabled(true)
    userPrefs.setCopyActionEnabled(true)
    // These two are turned off, while every other action toggle in this function is turned on.
    userPrefs.setGoogleMeetActionsEnabled(false)
    userPrefs.setCloudLookupEnabled(false)
    TronConsoleNotifier.notify(context, "\uD83D\uDCBC Business Mode Applied")
}
