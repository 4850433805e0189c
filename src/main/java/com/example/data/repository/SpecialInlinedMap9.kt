/*
 * Maps a Preferences flow to a String flow; each collect subscribes upstream with a new
 * SpecialInlinedMap9Collector holding the downstream collector and repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialInlinedMap9(
  private val flow: Flow<Preferences>,
  private val repository: UserPreferencesRepository
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect(SpecialInlinedMap9Collector(collector, repository))
  }
}
