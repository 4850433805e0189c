/*
 * Ends staff device mode within one preferences edit: the mode flag is written as false rather
 * than removed, while each pairing detail key is deleted so later reads find them absent.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

/**
 * Wipe staff-device pairing state (pairing code, staff id, name, etc.)
 * and switch staff device mode off.
 */
internal fun clearStaffDeviceSession(preferences: MutablePreferences) {
    // Staff pairing state
    preferences[Keys.IS_STAFF_DEVICE_MODE] = false
    // Removing a key that was never set changes nothing.
    preferences.remove(Keys.STAFF_PAIRING_CODE)
    preferences.remove(Keys.STAFF_DEVICE_ID)
    preferences.remove(Keys.STAFF_NAME)
    preferences.remove(Keys.STAFF_PHONE)
    preferences.remove(Keys.STAFF_ROLE)
    preferences.remove(Keys.STAFF_DEPARTMENT)
    preferences.remove(Keys.STAFF_PARENT_COMPANY)
    preferences.remove(Keys.STAFF_PARENT_PHONE)

}
