/*
 * Maps each Preferences snapshot to the collapsed flag, emitting a value for every snapshot even
 * when it repeats.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HeaderActionIconsCollapsedCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to the sharedPrefs boolean, which defaults to false.
        collector.emit(value[UserPreferencesRepository.Keys.HEADER_ACTION_ICONS_COLLAPSED] ?: repository.sharedPrefs.getBoolean("header_action_icons_collapsed", false))
    }
}
