/*
 * Builds a DataStore edit block that applies a carrier change only within the yearly limit, copies
 * accepted values into sharedPrefs and reports acceptance through the caller's BooleanRef.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlin.jvm.internal.Ref

// The carrier may be changed at most twice per calendar year; the counter restarts when the year changes.
fun UserPreferencesRepository.setUserProfileCarrier(
    currentYear: Int,
    carrier: String,
    allowed: Ref.BooleanRef
): suspend (MutablePreferences) -> Unit = {
            val lastYear = it[Keys.USER_PROFILE_CARRIER_CHANGE_YEAR] ?: currentYear
            val count = if (lastYear == currentYear) {
                // A missing stored year counts as the current one, and a different stored year
                // resets the count, so a count of 2 from a past year becomes 0.
                it[Keys.USER_PROFILE_CARRIER_CHANGE_COUNT] ?: 0
            } else 0
            
            if (count < 2) {
                val newCount = count + 1
                it[Keys.USER_PROFILE_CARRIER] = carrier
                it[Keys.USER_PROFILE_CARRIER_CHANGE_COUNT] = newCount
                it[Keys.USER_PROFILE_CARRIER_CHANGE_YEAR] = currentYear
                sharedPrefs.edit()
                    .putString("user_profile_carrier", carrier)
                    .putInt("user_profile_carrier_change_count", newCount)
                    .putInt("user_profile_carrier_change_year", currentYear)
                    .apply()
                // A rejected change writes nothing and leaves the flag as the caller set it.
                allowed.element = true
            }
        }
