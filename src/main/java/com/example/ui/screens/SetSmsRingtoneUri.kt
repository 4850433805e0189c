/*
 * Saves the picked SMS tone and posts a console message; unlike the caller and notification
 * setters, it rebuilds no channels.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

internal suspend fun setSmsRingtoneUri(userPrefs: UserPreferencesRepository, uri: Uri?, context: Context) {
    // Null is stored as an empty string.
    userPrefs.setSmsRingtoneUri(uri?.toString() ?: "")
    TronConsoleNotifier.notify(context, if (uri != null) "✅ SMS Ringtone updated" else "Default SMS Tone set")
}
