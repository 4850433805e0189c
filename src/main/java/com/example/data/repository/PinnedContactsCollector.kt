/*
 * Emits the pinned contact set for each preferences snapshot, read from DataStore, else the legacy
 * string set, else empty, with entries cleaned before emission.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.flow.FlowCollector

class PinnedContactsCollector<T>(
    private val collector: FlowCollector<Set<String>>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every emitted value must be Preferences, or this cast throws ClassCastException.
        val p = value as Preferences
        val raw: Set<String> = p[Keys.PINNED_CONTACTS_SET]
            ?: repository.sharedPrefs.getStringSet("pinned_contacts_set", emptySet<String>())
            ?: emptySet()
        // Normalized number, else the trimmed raw entry; blank entries are dropped.
        // More than 10 pinned entries are capped to the first 10.
        val sanitized = raw.mapNotNull { entry ->
            val normalized = PhoneNumberNormalizer.normalize(entry).takeIf { it.isNotBlank() }
                ?: entry.trim().takeIf { it.isNotBlank() }
            normalized
        }.toSet().let { if (it.size > 10) it.take(10).toSet() else it }
        collector.emit(sanitized)
    }
}
