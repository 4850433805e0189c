/*
 * Switches the device to a new session profile, first backing up and purging the prior account's
 * data, then writing the profile to the vault and the device mirror.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences

suspend fun saveSessionWork(
    appContext: Context,
    prefs: SharedPreferences,
    profile: SessionAuthManager.UserProfile
) {
    SessionAuthManager.backupAccountBeforePurge(appContext)
    SessionAuthManager.purgeDeviceDataForUserSwitchOrLogout(appContext)
    // Every old preference key is removed before the new session is written.
    prefs.edit().clear().apply()

    // 1. Store the session inside the local device vault
    SessionAuthManager.persistSessionToVault(prefs, profile)

    // 2. Mirror the profile onto device storage
    SessionAuthManager.persistProfileMirror(appContext, profile)

}
