/*
 * Refreshes the settings screen's profile data in the background. It syncs billing with the cloud,
 * fills only blank local profile fields from the remote social profile, flags a cloud backup when
 * one is found, and loads the backup summary. Each later stage has its own try/catch, so a failure
 * only logs a warning and the next stage still runs. UI state holders are written on the main
 * dispatcher.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import com.example.util.BackupSummary
import com.example.util.ComputeBillingManager
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import com.example.util.SessionAuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun syncSettingsProfile(
    context: Context,
    userPrefs: UserPreferencesRepository,
    authUser: State<SessionAuthManager.UserProfile?>,
    userProfilePhone: State<String>,
    userProfileHandle: State<String>,
    profileName: State<String>,
    userProfileEmail: State<String>,
    userProfilePhotoUrl: State<String>,
    profileAvatar: State<String>,
    detectedCloudBackup: MutableState<LocalProfileBackupManager.CloudBackupStatus>,
    backupSummaryState: MutableState<BackupSummary>,
) {
    // Runs first and outside any try, so an exception here escapes before any profile work starts.
    ComputeBillingManager.syncWithCloud(context)

    // Prefer phone from auth session; fall back to previously stored profile phone.
    val phoneFromAuth = authUser.value?.phoneNumber
        ?.takeIf { it.isNotBlank() }
        ?: userProfilePhone.value
    try {
        // Fetches only when a phone is known and the handle or name is missing. For example,
        // handle "ann" with a blank name still fetches, and then only the name can be written.
        if (phoneFromAuth.isNotBlank() &&
            (userProfileHandle.value.isBlank() || profileName.value.isBlank())
        ) {
            // getOrNull drops a failed result without logging, and the block below is skipped.
            HostingerSyncService.fetchMySocialProfile(
                context,
                phoneFromAuth,
                userProfileEmail.value,
                userProfileHandle.value,
            ).getOrNull()?.let { remote ->
                if (remote.handle.isNotBlank() && userProfileHandle.value.isBlank()) {
                    // Writes go through the preferences repository; the State parameters are only
                    // read here.
                    userPrefs.setUserProfileHandle(remote.handle)
                }
                if (remote.displayName.isNotBlank() && profileName.value.isBlank()) {
                    userPrefs.setUserProfileName(remote.displayName)
                }
                if (remote.photoUrl.isNotBlank() && userProfilePhotoUrl.value.isBlank()) {
                    userPrefs.setUserProfilePhotoUrl(remote.photoUrl)
                }
                // An avatar of "?" counts as unset, so a remote emoji replaces it.
                if (remote.avatarEmoji.isNotBlank() && (profileAvatar.value.isBlank() || profileAvatar.value == "?")) {
                    userPrefs.setUserProfileAvatar(remote.avatarEmoji)
                }
            }
        }
    } catch (e: Throwable) {
        SafeLog.w("SettingsScreen", "Something in this part did not work", e)
    }

    // Detect if a cloud backup exists.
    if (phoneFromAuth.isNotBlank()) {
        try {
            val status = LocalProfileBackupManager.checkCloudBackupAvailable(
                context,
                userPrefs,
                phoneFromAuth,
            )
            // Only a positive status is published, so an earlier detected backup is never cleared
            // here.
            if (status.hasBackup) {
                withContext(Dispatchers.Main) {
                    detectedCloudBackup.value = status
                }
            }
        } catch (e: Throwable) {
            SafeLog.w("SettingsScreen", "Something in this part did not work", e)
        }
    }

    // The summary loads even when no phone is known.
    try {
        val summary = LocalProfileBackupManager.getBackupSummary(context)
        withContext(Dispatchers.Main) {
            if (summary != null) backupSummaryState.value = summary
        }
    } catch (e: Throwable) {
        SafeLog.w("SettingsScreen", "Something in this part did not work", e)
    }
}
