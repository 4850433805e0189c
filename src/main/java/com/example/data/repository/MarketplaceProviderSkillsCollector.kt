/*
 * Maps each Preferences snapshot to the skills string, preferring DataStore over
 * SharedPreferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class MarketplaceProviderSkillsCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String>, private val repository: UserPreferencesRepository) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val datastoreSkills = value[UserPreferencesRepository.Keys.MARKETPLACE_PROVIDER_SKILLS]
        // The final elvis turns a null from getString into an empty string, so null is never
        // emitted.
        val effectiveSkills = datastoreSkills ?: repository.sharedPrefs.getString("marketplace_provider_skills", "") ?: ""
        collector.emit(effectiveSkills)
    }
}
