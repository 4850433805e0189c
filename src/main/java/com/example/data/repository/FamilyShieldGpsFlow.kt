/*
 * Adapts a preferences flow into a Boolean flow for the family shield GPS setting.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the preferences flow to the family shield GPS setting. */
class FamilyShieldGpsFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call subscribes to source afresh, with its own collector wrapper.
        source.collect(FamilyShieldGpsCollector(collector, repository))
    }
}
