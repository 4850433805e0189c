/*
 * Gathers the stored last-known version code and the installed version's code and name into one
 * snapshot for comparison at startup.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import com.example.util.AppUpdateManager

/**
 * If no code was ever saved, savedVersionCode reads as -1L.
 */
private suspend fun readStartupVersion(prefs: SharedPreferences, context: Context): StartupVersionSnapshot {
    return StartupVersionSnapshot(
        savedVersionCode = prefs.getLong("last_known_version_code", -1L),
        currentVersionCode = AppUpdateManager.getCurrentVersionCode(context),
        currentVersionName = AppUpdateManager.getCurrentVersionName(context),
    )
}
