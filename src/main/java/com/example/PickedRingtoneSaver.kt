/*
 * Stores the picked ringtone for this phone number, or clears it when none was picked, then
 * refreshes the ringtone UI on the main thread with a standard-importance console popup saying
 * whether the number's own ringtone was set or cleared.
 */
package com.example

import android.content.Context
import android.net.Uri
import com.example.ui.components.PopupImportance
import com.example.ui.components.TronConsoleNotifier
import com.example.util.CustomRingtoneStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persists a user's call-ringtone pick (or clears it when none was picked), then follows up on the main thread. */
suspend fun saveRingtoneChoice(pickedUri: Uri?, ringtonePhone: String, context: Context) {
    if (pickedUri == null) CustomRingtoneStore.clear(ringtonePhone)
    else CustomRingtoneStore.setFor(ringtonePhone, pickedUri)
    // Only the UI refresh is moved to Dispatchers.Main. The store call runs on whatever dispatcher
    // the caller uses.
    withContext(Dispatchers.Main) { announceRingtoneChange(context, pickedUri) }
}

private fun announceRingtoneChange(context: Context, pickedUri: Uri?) {
    TronConsoleNotifier.notify(
        context,
        if (pickedUri == null) "This number rings the usual way again."
        else "This number now has a ringtone of its own.",
        importance = PopupImportance.STANDARD,
    )
}
