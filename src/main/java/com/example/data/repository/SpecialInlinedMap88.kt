/*
 * Adapts a Preferences flow into a nullable-string flow by collecting upstream through a
 * SpecialInlinedMap88Collector, built per collect from the downstream collector and repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialInlinedMap88(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    flow.collect(SpecialInlinedMap88Collector(collector, repository))
  }
}
