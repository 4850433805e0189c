/*
 * Maps a Preferences flow to a String flow; nothing runs until collect, which subscribes upstream
 * with a fresh SpecialInlinedMap89Collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialInlinedMap89(
  private val flow: Flow<Preferences>
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect(SpecialInlinedMap89Collector(collector))
  }
}
