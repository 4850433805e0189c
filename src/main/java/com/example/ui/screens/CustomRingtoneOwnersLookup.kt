/*
 * Returns the phone keys that CustomRingtoneStore reports a custom ringtone for, attaching the
 * store to the context before any key is checked.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.CustomRingtoneStore

private class CustomRingtoneOwnersLookup(
    private val context: Context,
    private val contactPhoneKeys: Set<String>
) {
    suspend fun lookup(): List<String> {
        CustomRingtoneStore.attach(context)
        return contactPhoneKeys.filter { CustomRingtoneStore.hasCustomFor(it) }
    }
}
