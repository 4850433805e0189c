/*
 * Rows of the Settings tab for backup and special access. The nightly automatic backup switch is
 * joined to the recorded backup consent: turning it on asks for the consent (onAutoBackup, answered
 * by saveContactsBackupConsent with AUTOMATIC_BACKUP), turning it off switches both parts off.
 * "Restore my profile" brings the profile backup back (restoreProfileBackup). The special-access
 * rows show the state that the startup permission snapshot reads, each with the opener that grants
 * it: the caller ID and spam role, drawing over other apps, usage access and notification access.
 * Once the profile keeps a handle, a row publishes the public profile again under the signed-in
 * name (publishSocialProfileFromSettings), and another changes its photo (uploadSettingsPhoto).
 */
package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.repository.UserPreferencesRepository
import com.example.loadStartupPermissions
import com.example.util.BackupSummary
import com.example.util.CallerIdRoleTruth
import com.example.util.DefaultAppRole
import com.example.util.PermissionCompat
import com.example.util.SessionAuthManager
import com.example.util.UsageStatsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The automatic backup switch and the profile restore row. */
internal fun LazyListScope.settingsBackupRows(userPrefs: UserPreferencesRepository, onAutoBackup: () -> Unit) {
    item {
        val scope = rememberCoroutineScope()
        val autoContacts by userPrefs.autoBackupContactsEnabled.collectAsState(initial = false)
        val autoProfile by userPrefs.autoBackupProfileEnabled.collectAsState(initial = false)
        Toggle("Back up automatically every night", autoContacts || autoProfile) { on ->
            if (on) onAutoBackup()
            else scope.launch {
                userPrefs.setAutoBackupContactsEnabled(false)
                disableAutoBackupProfile(userPrefs)
            }
        }
    }
    item {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val summary = remember { mutableStateOf<BackupSummary?>(null) }
        val restoring = remember { mutableStateOf(false) }
        Link(if (restoring.value) "Restoring my profile…" else "Restore my profile") {
            if (!restoring.value) {
                restoring.value = true
                scope.launch(Dispatchers.IO) { restoreProfileBackup(context, scope, userPrefs, null, summary, restoring) }
            }
        }
    }
}

/** One row for each special access, with its state; a tap opens where it is granted. */
internal fun LazyListScope.settingsSpecialAccessRows() {
    item {
        val context = LocalContext.current
        val snapshot = rememberResumedSnapshot { loadStartupPermissions(context) }
        val callerId = CallerIdRoleTruth.stateOf(
            DefaultAppRole.CALLER_ID_AND_SPAM,
            PermissionCompat.isCallScreeningRoleHeld(context),
            PermissionCompat.isCallScreeningRoleAvailable(context),
            snapshot.isDefaultDialer,
        )
        fun state(on: Boolean) = if (on) "On" else "Off"
        Link("${DefaultAppRole.CALLER_ID_AND_SPAM.title}: ${callerId.label}") { PermissionCompat.requestCallScreeningRole(context) }
        Link("Show over other apps: ${state(snapshot.hasOverlayPermission)}") { PermissionCompat.openOverlaySettings(context) }
        Link("Usage access: ${state(snapshot.hasUsageAccessPermission)}") { UsageStatsHelper.openUsageAccessSettings(context) }
        Link("Notification access: ${state(PermissionCompat.isNotificationListenerGranted(context))}") {
            PermissionCompat.openNotificationListenerSettings(context)
        }
    }
}

/** [read] again each time the screen comes back (the person may have granted something meanwhile). */
@Composable
internal fun <T> rememberResumedSnapshot(read: () -> T): T {
    val value = remember { mutableStateOf(read()) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) value.value = read() }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    return value.value
}

/** Publishes the public profile again under the signed-in name, with the handle the profile keeps. */
internal fun LazyListScope.settingsProfileRows(userPrefs: UserPreferencesRepository) {
    item {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val user = SessionAuthManager.currentUser.collectAsState()
        val handle = userPrefs.userProfileHandle.collectAsState(initial = "")
        val phone = userPrefs.userProfilePhone.collectAsState(initial = "")
        val email = userPrefs.userProfileEmail.collectAsState(initial = "")
        val photoUrl = userPrefs.userProfilePhotoUrl.collectAsState(initial = "")
        val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) scope.launch(Dispatchers.IO) { uploadSettingsPhoto(context, uri, userPrefs, handle, phone) }
        }
        if (handle.value.isNotBlank()) {
            Link("Publish my profile again as @${handle.value}") {
                val name = user.value?.displayName.orEmpty().trim()
                scope.launch { publishSocialProfileFromSettings(context, name, user, phone, handle, email, photoUrl) }
            }
            Link("Change my profile photo") { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        }
    }
}
