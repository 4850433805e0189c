/*
 * Reports whether a custom ringtone is stored for the given phone.
 */
package com.example.ui.screens

internal suspend fun hasCustomRingtone(phone: String): Boolean {
    return com.example.util.CustomRingtoneStore.hasCustomFor(phone)
}
