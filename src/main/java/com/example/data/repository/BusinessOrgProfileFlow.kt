/*
 * Exposes the organization profile as a flow: each collect call collects the source preferences
 * again, and BusinessOrgProfileCollector turns every snapshot into one BusinessOrgProfile for the
 * downstream collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BusinessOrgProfileFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<UserPreferencesRepository.BusinessOrgProfile> {
    override suspend fun collect(collector: FlowCollector<UserPreferencesRepository.BusinessOrgProfile>) {
        source.collect(BusinessOrgProfileCollector(collector, repository))
    }
}
