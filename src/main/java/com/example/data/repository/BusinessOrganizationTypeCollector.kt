/*
 * Emits the fixed string "ORG" for every Preferences snapshot, ignoring its contents, so
 * downstream gets one per upstream emission.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BusinessOrganizationTypeCollector(
  private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    return collector.emit("ORG")
  }
}
