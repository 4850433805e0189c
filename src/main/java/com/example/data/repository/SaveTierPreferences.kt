/*
 * Copies a FamilyCircleTier's fields, plus a PIN string, a timestamp and a consent flag, into
 * MutablePreferences under the repository's Keys. It overwrites those ten entries in one pass and
 * is meant to run inside a preferences edit block.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

import com.example.data.repository.ParentalPreferencesRepository.Keys
import com.example.util.FamilyCircleTier

private class SaveTierPreferences(
    private val tier: FamilyCircleTier,
    private val storedPin: String,
    private val updatedAt: Long,
    private val consent: Boolean
) {
    operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.ROLE] = tier.role
        preferences[Keys.GROUP_CODE] = tier.groupCode
        preferences[Keys.GROUP_NAME] = tier.groupName
        preferences[Keys.PARENT_NAME] = tier.parentName
        preferences[Keys.PARENT_PHONE] = tier.parentPhone
        preferences[Keys.MEMBER_NAME] = tier.memberName
        preferences[Keys.MEMBER_PHONE] = tier.memberPhone
        // The PIN is stored exactly as passed, so any hashing must happen before construction.
        preferences[Keys.PARENT_PIN] = storedPin
        preferences[Keys.UPDATED_AT] = updatedAt
        preferences[Keys.IS_CONSENT_ACCEPTED] = consent
    }
}
