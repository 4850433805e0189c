/*
 * Ends the profile-save flow. It clears the loading flag, shows the text OrganizationProfileSync
 * builds from outcome, hands the profile to onProfileSaved, then dismisses.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.repository.UserPreferencesRepository
import com.example.util.OrganizationProfileSync
import com.example.util.OrganizationSaveOutcome

/**
 * Closes the save dialog and tells the user how the save went.
 */
internal fun finishSaveProfile(
    context: Context,
    outcome: OrganizationSaveOutcome,
    onProfileSaved: (UserPreferencesRepository.BusinessOrgProfile) -> Unit,
    profile: UserPreferencesRepository.BusinessOrgProfile,
    onDismiss: () -> Unit,
    isLoading: MutableState<Boolean>
) {
    isLoading.value = false
    TronConsoleNotifier.notify(context, OrganizationProfileSync.message(outcome))
    // This runs for every outcome, not only success, because nothing here branches on outcome.
    onProfileSaved(profile)
    onDismiss()
}
