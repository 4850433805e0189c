/*
 * Marks the device as a paired staff device and stores its pairing code, device ID and staff
 * profile in the given MutablePreferences, so a single edit carries the whole session.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeStaffDeviceSession(
    preferences: MutablePreferences,
    pairingCode: String,
    deviceId: String,
    name: String,
    phone: String,
    role: String,
    department: String,
    parentCompany: String,
    parentPhone: String
) {
    // Each key is overwritten with the value as given, with no checks, so an empty string is
    // stored rather than removed.
    preferences[UserPreferencesRepository.Keys.IS_STAFF_DEVICE_MODE] = true
    preferences[UserPreferencesRepository.Keys.STAFF_PAIRING_CODE] = pairingCode
    preferences[UserPreferencesRepository.Keys.STAFF_DEVICE_ID] = deviceId
    preferences[UserPreferencesRepository.Keys.STAFF_NAME] = name
    preferences[UserPreferencesRepository.Keys.STAFF_PHONE] = phone
    preferences[UserPreferencesRepository.Keys.STAFF_ROLE] = role
    preferences[UserPreferencesRepository.Keys.STAFF_DEPARTMENT] = department
    preferences[UserPreferencesRepository.Keys.STAFF_PARENT_COMPANY] = parentCompany
    preferences[UserPreferencesRepository.Keys.STAFF_PARENT_PHONE] = parentPhone
}
