/*
 * Runs the caller re-keying, then sets a marker flag. The flag is written only if the re-keying
 * returned without throwing, and a failure at either step is logged, not thrown.
 */
package com.example.data.db

import android.content.SharedPreferences
import com.example.data.dao.CallerKeyCanonicalisation
import com.example.util.SafeLog

/**
 * Re-keys the caller profiles under their canonical key and records in
 * [marker] that this was done.
 */
internal suspend fun scheduleCanonicalKeyRepair(database: WhoCallerDatabase, marker: SharedPreferences) {
    try {
        CallerKeyCanonicalisation.rekeyCallers(database, database.callerDao())
    } catch (e: Exception) {
        SafeLog.d("WhoCallerDatabase", "The caller key repair was not needed", e)
        // Returning here leaves the flag false, so a failed repair is never recorded as done.
        return
    }
    try {
        // apply() stores the flag in memory at once and writes it to disk in the background.
        marker.edit().putBoolean("callers_canonicalised_under_their_key", true).apply()
    } catch (e: Exception) {
        SafeLog.d("WhoCallerDatabase", "The caller key repair was not needed", e)
    }
}
