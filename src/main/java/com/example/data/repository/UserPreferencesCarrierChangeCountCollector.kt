/*
 * Emits how many carrier changes were recorded in the current calendar year, taking each stored
 * value from DataStore first and SharedPreferences second.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import java.util.Calendar
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesCarrierChangeCountCollector(private val collector: FlowCollector<Int>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // If neither store has a year, the current year is assumed, so a stored count is still
        // reported rather than reset.
        val savedYear = value.get(Keys.USER_PROFILE_CARRIER_CHANGE_YEAR) ?: repository.sharedPrefs.getInt("user_profile_carrier_change_year", currentYear)
        // The stored count only applies to the year it was recorded in
        val count = if (savedYear == currentYear) {
            value.get(Keys.USER_PROFILE_CARRIER_CHANGE_COUNT) ?: repository.sharedPrefs.getInt("user_profile_carrier_change_count", 0)
        } else {
            // A count saved in an earlier year reads as zero; for example, 3 changes saved last
            // year emit 0, and nothing is written back to storage.
            0
        }
        collector.emit(count)
    }
}
