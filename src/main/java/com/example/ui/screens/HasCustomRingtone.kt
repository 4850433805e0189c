package com.example.ui.screens

import com.example.util.CustomRingtoneStore

/**
 * Whether [phone] has a custom ringtone.
 */
fun hasCustomRingtone(phone: String): Boolean = CustomRingtoneStore.hasCustomFor(phone)
