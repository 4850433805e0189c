/*
 * Records a parent session: it fixes the role to PARENT and writes the group, the parent's name
 * and phone, the PIN and the timestamp.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

import com.example.data.repository.ParentalPreferencesRepository.Keys

private class SaveParentSessionPreferences(
    private val groupCode: String,
    private val groupName: String,
    private val parentName: String,
    private val parentPhone: String,
    private val storedPin: String,
    private val updatedAt: Long
) {
    operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.ROLE] = "PARENT"
        preferences[Keys.GROUP_CODE] = groupCode
        preferences[Keys.GROUP_NAME] = groupName
        preferences[Keys.PARENT_NAME] = parentName
        preferences[Keys.PARENT_PHONE] = parentPhone
        // The parent's own name and phone also fill the member entries, so readers of the member
        // keys see the parent as the current member.
        preferences[Keys.MEMBER_NAME] = parentName
        preferences[Keys.MEMBER_PHONE] = parentPhone
        preferences[Keys.PARENT_PIN] = storedPin
        preferences[Keys.UPDATED_AT] = updatedAt
    }
}
