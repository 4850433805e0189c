/*
 * Records whether the business CRM pipeline is on by writing the boolean into the passed
 * preferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBusinessCrmPipelineEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.BUSINESS_CRM_PIPELINE_ENABLED] = enabled
}
