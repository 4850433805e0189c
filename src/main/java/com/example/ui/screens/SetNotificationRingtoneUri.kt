/*
 * Saves the notification tone, then refreshes both the general and the call notification channels
 * before posting a console message.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.CallNotificationManager
import com.example.util.NotificationHelper

internal suspend fun setNotificationRingtoneUri(
    userPrefs: UserPreferencesRepository,
    uri: Uri?,
    context: Context,
) {
    // Null becomes an empty string, the stored form of the default tone.
    userPrefs.setNotificationRingtoneUri(uri?.toString() ?: "")
    // Both channel setups run with true, after the save completes.
    NotificationHelper.createNotificationChannel(context, true)
    CallNotificationManager.initChannels(context, true)
    TronConsoleNotifier.notify(context, if (uri != null) "✅ Notification Tone updated" else "Default Notification Tone set")
}
