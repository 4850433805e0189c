/*
 * Handles incoming SMS broadcasts by joining the message parts, then, on an IO coroutine, dropping
 * messages from blocked numbers, storing the rest as unread incoming rows and posting a
 * high-priority notification. goAsync lets the database and notification work run after onReceive
 * returns, and the finally block must call finish on every path, including timeout, early return
 * and error. The ringtone is read from two preference files and feeds both the channel sound and
 * the builder. The channel id and accent colour come from the console setting, which is read
 * before the channel is created.
 */
package com.example.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.provider.Telephony

import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat

import com.example.MainActivity
import com.example.data.db.WhoCallerDatabase
import com.example.ui.screens.SmsClassifier
import com.example.data.model.SmsEntity
import com.example.util.SafeLog
import com.example.util.TronNoticeLook
import com.example.util.TronNotificationChannels
import com.example.util.TronNotificationTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class SmsReceiver : BroadcastReceiver() {
    /**
     * Only SMS_RECEIVED_ACTION is handled; any other action does nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
            // Also rejects an empty array, which would otherwise leave the sender blank and end at
            // the check below anyway.
            if (messages.isNullOrEmpty()) return

            // Pull sender & concatenated body
            var sender = ""
            var body = StringBuilder()
            var timestamp = System.currentTimeMillis()
            // A long message arrives as several parts in array order. Bodies are appended, so
            // parts "Hello " and "world" give "Hello world", while sender and timestamp end up
            // taken from the last part.
            for (msg in messages) {
                sender = msg.displayOriginatingAddress ?: ""
                body.append(msg.displayMessageBody)
                timestamp = msg.timestampMillis
            }

            val finalBody = body.toString()
            // A blank number or body ends here, before any database row or notification is
            // created.
            if (sender.isBlank() || finalBody.isBlank()) return

            // Handle asynchronously with a 9s timeout
            val pendingResult = goAsync()
            // The rest runs on the IO dispatcher, so database calls stay off the main thread that
            // onReceive runs on.
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                try {
                    // On timeout the block returns null instead of throwing, so the catch is
                    // skipped and finish still runs; steps not reached within 9 seconds, such as
                    // the notification, are simply not done.
                    withTimeoutOrNull(9_000L) {
                        val db = WhoCallerDatabase.getDatabase(context, scope)
                        val callerDao = db.callerDao()
                        val smsDao = db.smsDao()

                        // Check if caller is blocked — if so, drop the SMS silently
                        if (callerDao.isCallerBlocked(sender)) {
                            // Leaving the block here skips both storing and notifying; finish
                            // still runs in finally.
                            return@withTimeoutOrNull
                        }

                        // Find matching caller info
                        val caller = callerDao.getCallerByPhone(sender)
                        // Null when the number has no caller row; the stored contactName is then
                        // null and the notification falls back to the raw number.
                        val name = caller?.name

                        // Save message (remaining columns left at defaults)
                        smsDao.insertMessage(
                            SmsEntity(
                                address = sender,
                                body = finalBody,
                                timestamp = timestamp,
                                isIncoming = true,
                                isRead = false,
                                senderName = name
                            )
                        )

                        // Retrieve custom SMS ringtone or fallback to notification ringtone
                        var rawRingtoneUri: String? = null
                        // Lookup order is the SMS tone Settings saved ("venom_prefs"), then the
                        // general notification tone; the first non-null string wins, and any
                        // exception resets to null so system defaults apply.
                        try {
                            val localPrefs = context.getSharedPreferences("venom_prefs", Context.MODE_PRIVATE)

                            rawRingtoneUri = localPrefs.getString("sms_ringtone_uri", null)
                                ?: localPrefs.getString("notification_ringtone_uri", null)
                        } catch (e: Exception) {
                            rawRingtoneUri = null
                        }

                        // A non-blank stored value is parsed and used as is; if parsing throws,
                        // the result is null and no sound is attached. Only an absent or blank
                        // value reaches the three-step system default chain.
                        val ringtoneUri = if (!rawRingtoneUri.isNullOrBlank()) {
                            try { Uri.parse(rawRingtoneUri) } catch (e: Exception) { null }
                        } else {
                            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
                                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                ?: Settings.System.DEFAULT_NOTIFICATION_URI
                        }

                        // The safe cast yields null if the service is unavailable, which skips
                        // channel setup and turns notify into a no-op.
                        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

                        // Notice-console themed channel (see util/TronNotificationChannels).
                        val noticeConsole = TronNotificationChannels.isConsoleOn(context)
                        val channelId = TronNoticeLook.channelFor(
                            noticeConsole,
                            "whocaller_sms_channel_v3", // the v2 channel is deleted below
                            "whocaller_tron_messages_channel_v1",
                        )
                        // A null paint means no accent: lights and colour are then left unset on
                        // the channel and on both notifications.
                        val notePaint = TronNoticeLook.paintFor(noticeConsole, TronNotificationTheme.Kind.NORMAL)

                        // Create notification channel with sound configured (Android 8.0+)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (notificationManager != null) {
                                try {
                                    // Removing these channel ids leaves only the current one in
                                    // system settings; a failure is logged and does not stop the
                                    // notification.
                                    notificationManager.deleteNotificationChannel("sms_channel")
                                    notificationManager.deleteNotificationChannel("sms_channel_custom")
                                    notificationManager.deleteNotificationChannel("whocaller_sms_channel_v2")
                                } catch (e: Exception) {
                                    SafeLog.w("SmsReceiver", "An older notification channel could not be removed", e)
                                }

                                val channelName = if (noticeConsole) "Messages - Console" else "Messages"
                                // Recreating an existing channel id does not change its sound or
                                // vibration on Android, so the sound set here takes effect only
                                // when the id is first created.
                                val channel = NotificationChannel(
                                    channelId,
                                    channelName,
                                    NotificationManager.IMPORTANCE_HIGH
                                ).apply {
                                    description = "WhoCaller SMS Notifications"
                                    enableVibration(true)
                                    if (notePaint != null) {
                                        enableLights(true)
                                        lightColor = notePaint.accent.toArgb()
                                    }
                                    if (ringtoneUri != null) {
                                        val audioAttributes = AudioAttributes.Builder()
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                            .build()
                                        setSound(ringtoneUri, audioAttributes)
                                    }
                                }
                                notificationManager.createNotificationChannel(channel)
                            }
                        }

                        val displayName = caller?.name ?: sender

                        // An OTP found in the body is shown in the notification title.
                        val otp = SmsClassifier.extractOtp(finalBody)
                        val openIntent = Intent(context, MainActivity::class.java).apply {
                            // NEW_TASK is required when starting an activity from a non-activity
                            // context; SINGLE_TOP reuses the activity if it is already on top
                            // instead of stacking another.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("open_sms_phone", sender)
                        }
                        // The request code is the sender's hash, so each number gets its own
                        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when the
                        // same number texts again.
                        val contentIntent = PendingIntent.getActivity(
                            context, sender.hashCode(), openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )
                        // For example, an extracted code 482913 from a sender with no saved name
                        // gives "OTP: 482913 • " followed by the number; without a code the title
                        // is "SMS from" plus the name.
                        val title = if (otp != null) "OTP: $otp • $displayName" else "SMS from $displayName"

                        // Notification builder (private on the lock screen; public version hides the contents)
                        val publicVersion = NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(android.R.drawable.sym_action_chat)
                            .setContentTitle("New SMS Received")
                            .setContentText("Contents hidden for privacy")
                            .apply {
                                if (notePaint != null) {
                                    setColor(notePaint.accent.toArgb())
                                }
                            }
                            .build()

                        // Marked private, so the lock screen shows the public version built above
                        // instead of the title and body; it uses the same channel id and sound as
                        // the channel created earlier.
                        val builder = NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(android.R.drawable.sym_action_chat)
                            .setContentTitle(title)
                            .setContentText(finalBody)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setPublicVersion(publicVersion)
                            .setContentIntent(contentIntent)
                            .setSound(ringtoneUri)
                            .setDefaults(if (ringtoneUri != null) Notification.DEFAULT_ALL and Notification.DEFAULT_SOUND.inv() else Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .apply {
                                if (notePaint != null) {
                                    setColor(notePaint.accent.toArgb())
                                }
                            }

                        // Masking the sign bit keeps the id non-negative, so a hash of -5 becomes
                        // 2147483643. Because the id depends only on the sender, a new message
                        // from the same number replaces that number's previous notification.
                        val notificationId = sender.hashCode() and 0x7FFFFFFF
                        notificationManager?.notify(notificationId, builder.build())
                        // Gives the timeout block an explicit Unit result.
                        Unit
                    }
                } catch (e: Exception) {
                    // Errors from the database or notification calls are logged and swallowed;
                    // finally still finishes the broadcast.
                    SafeLog.e("SmsReceiver", "Error showing SMS notification: ${e.message}", e)
                } finally {
                    // Must run on every path, or the broadcast stays pending until the system
                    // times it out.
                    pendingResult.finish()
                }
            }
        }
    }
}
