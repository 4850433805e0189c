/*
 * Records a child session: it fixes the role to CHILD and writes the group, parent and member
 * details, the stored PIN and the timestamp into MutablePreferences in one call.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

import com.example.data.repository.ParentalPreferencesRepository.Keys

private class SaveChildSessionPreferences(
    private val groupCode: String,
    private val groupName: String,
    private val parentName: String,
    private val parentPhone: String,
    private val memberName: String,
    private val memberPhone: String,
    private val storedPin: String,
    private val updatedAt: Long
) {
    operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.ROLE] = "CHILD"
        preferences[Keys.GROUP_CODE] = groupCode
        preferences[Keys.GROUP_NAME] = groupName
        preferences[Keys.PARENT_NAME] = parentName
        preferences[Keys.PARENT_PHONE] = parentPhone
        preferences[Keys.MEMBER_NAME] = memberName
        preferences[Keys.MEMBER_PHONE] = memberPhone
        // No consent flag is written here, unlike the tier writer, so an existing consent entry
        // keeps its earlier value.
        preferences[Keys.PARENT_PIN] = storedPin
        preferences[Keys.UPDATED_AT] = updatedAt
    }
}
