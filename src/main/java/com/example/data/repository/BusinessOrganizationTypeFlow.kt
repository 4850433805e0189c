/*
 * Maps a Preferences flow to a String flow; nothing runs until collect, which subscribes upstream
 * with a fresh BusinessOrganizationTypeCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BusinessOrganizationTypeFlow(
  private val flow: Flow<Preferences>
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect(BusinessOrganizationTypeCollector(collector))
  }
}
