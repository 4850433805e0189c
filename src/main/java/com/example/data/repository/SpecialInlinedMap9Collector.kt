/*
 * Works out the spam protection level for each Preferences snapshot and passes it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialInlinedMap9Collector(
  private val collector: FlowCollector<String>,
  private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Tries the DataStore key first, then the shared-prefs value, then "High Protection" when both
    // are absent.
    return collector.emit(value[UserPreferencesRepository.Keys.SPAM_PROTECTION_LEVEL] ?: repository.getSharedPrefs().getString("spam_protection_level", "High Protection") ?: "High Protection")
  }
}
