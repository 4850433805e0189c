/*
 * Picks the stored links JSON for each Preferences snapshot, preferring DataStore over
 * SharedPreferences, then parses it and emits the resulting list downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.util.ProfileLinkItem
import com.example.util.ProfileLinksHelper
import kotlinx.coroutines.flow.FlowCollector

class ProfileLinksMapperCollector(
    private val collector: FlowCollector<List<ProfileLinkItem>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val linksJson = value[UserPreferencesRepository.Keys.USER_PROFILE_LINKS_JSON]
        // Blank DataStore values fall back to the SharedPreferences copy
        val fallbackLinksJson = repository.sharedPrefs.getString("user_profile_links_json", "") ?: ""
        val effectiveLinksJson = if (linksJson.isNullOrBlank()) fallbackLinksJson else linksJson
        val links = ProfileLinksHelper.parseLinks(effectiveLinksJson)
        collector.emit(links)
    }
}
