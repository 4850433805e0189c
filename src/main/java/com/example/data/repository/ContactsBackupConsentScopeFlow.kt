/*
 * Maps each Preferences snapshot from the upstream flow to a ContactsBackupConsentScope, and does
 * nothing until a downstream collector starts collecting.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactsBackupConsentScopeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<ContactsBackupConsentScope?> {
    override suspend fun collect(collector: FlowCollector<ContactsBackupConsentScope?>) {
        // Every downstream collection gets its own collector wrapping it.
        upstream.collect(ContactsBackupConsentScopeCollector(collector, repository))
    }
}
