/*
 * Saves or clears a caller's ringtone, keyed by phone number, then tells the user about the
 * change.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import com.example.data.model.CallerEntity
import com.example.util.CustomRingtoneStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateCustomRingtone(
    pickedUri: Uri?,
    caller: CallerEntity,
    context: Context
) {
    if (pickedUri == null) {
        CustomRingtoneStore.clear(caller.phone)
    } else {
        CustomRingtoneStore.setFor(caller.phone, pickedUri)
    }
    // The message is always sent from the main thread, whatever dispatcher the store update ran
    // on.
    withContext(Dispatchers.Main) {
        notifyRingtoneChanged(context, pickedUri)
    }
}
