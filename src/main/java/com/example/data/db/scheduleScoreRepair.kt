/*
 * Asks the caller DAO to recompute ratings from reviews, then sets a marker flag. A failure of the
 * recompute returns early without the flag, and any failure is only logged.
 */
package com.example.data.db

import android.content.SharedPreferences
import com.example.util.SafeLog

/**
 * Recomputes the caller ratings from their reviews and records in [marker]
 * that this was done.
 */
internal suspend fun scheduleScoreRepair(database: WhoCallerDatabase, marker: SharedPreferences) {
    try {
        database.callerDao().recomputeRatingsFromReviews()
    } catch (e: Exception) {
        SafeLog.d("WhoCallerDatabase", "The score repair was not needed", e)
        return
    }
    try {
        // Reached only after the recompute returned without throwing.
        marker.edit().putBoolean("scores_made_honest_from_reviews", true).apply()
    } catch (e: Exception) {
        SafeLog.d("WhoCallerDatabase", "The score repair was not needed", e)
    }
}
