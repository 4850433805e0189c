/*
 * Saves the caller tone, rebuilds the call notification channels, then posts a console message.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.CallNotificationManager

internal suspend fun setCallerRingtoneUri(userPrefs: UserPreferencesRepository, uri: Uri?, context: Context) {
    // A null uri is saved as an empty string, reported below as the default tone.
    userPrefs.setCallerRingtoneUri(uri?.toString() ?: "")
    // Runs only after the save above has returned.
    CallNotificationManager.initChannels(context, true)
    TronConsoleNotifier.notify(context, if (uri != null) "✅ Caller Ringtone updated" else "Default Caller Ringtone set")
}
