/*
 * Builds a label for a ringtone URI, checking the store's built-in tone before asking the system.
 */
package com.example.ui.components

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import com.example.util.CustomRingtoneStore
import com.example.util.SafeLog

/**
 * Display name for the chosen sound: a fixed name for the built-in tone, otherwise the title the
 * system reports, or null if it cannot be read.
 */
internal fun ringtoneTitle(uri: Uri, context: Context): String? {
    if (CustomRingtoneStore.isBuiltIn(uri)) {
        return "Cyberage Holographic"
    }
    return try {
        // getRingtone can return null, and the safe call then gives null, just as a thrown error
        // does below.
        RingtoneManager.getRingtone(context.applicationContext, uri)?.getTitle(context)
    } catch (e: Exception) {
        SafeLog.w(
            "CallerProfileDialog",
            "The name of the tone could not be read",
            e
        )
        null
    }
}
