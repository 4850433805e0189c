/*
 * Saves the picked alarm tone, then posts a console message.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

internal suspend fun setAlarmRingtoneUri(
    userPrefs: UserPreferencesRepository,
    uri: Uri?,
    context: Context,
) {
    // A null uri is stored as an empty string and reported below as the default tone.
    userPrefs.setAlarmRingtoneUri(uri?.toString() ?: "")
    TronConsoleNotifier.notify(context, if (uri != null) "✅ Smart Alarm Ringtone updated" else "Default Alarm Tone set")
}
