/*
 * Exposes the business-role lock as a Boolean flow; every collect call collects the source
 * preferences anew and maps each snapshot through BusinessRoleLockedCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BusinessRoleLockedFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BusinessRoleLockedCollector(collector, repository))
    }
}
