/*
 * Attaches the store to the context before reading, so on this path the lookup by phone number
 * never runs before attach.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import com.example.data.model.CallerEntity
import com.example.util.CustomRingtoneStore

/**
 * Returns the ringtone saved for this caller, or null if none is set.
 */
internal fun loadSavedRingtoneUri(context: Context, caller: CallerEntity): Uri? {
    CustomRingtoneStore.attach(context)
    return CustomRingtoneStore.ringtoneUriOrNull(caller.phone)
}
