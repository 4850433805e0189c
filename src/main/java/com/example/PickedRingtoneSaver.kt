/*
 * Stores the picked ringtone for this phone number, or clears it when none was picked, then
 * refreshes the ringtone UI on the main thread.
 */
package com.example

import android.content.Context
import android.net.Uri
import com.example.util.CustomRingtoneStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persists a user's call-ringtone pick (or clears it when none was picked), then follows up on the main thread. */
suspend fun saveRingtoneChoice(pickedUri: Uri?, ringtonePhone: String, context: Context) {
    if (pickedUri == null) CustomRingtoneStore.clear(ringtonePhone)
    else CustomRingtoneStore.setFor(ringtonePhone, pickedUri)
    // Only the UI refresh is moved to Dispatchers.Main. The store call runs on whatever dispatcher
    // the caller uses.
    withContext(Dispatchers.Main) { updateRingtoneUi(context, pickedUri) }
}
