/*
 * Posts the alarm notifications and, for the alarm styles that take over the screen, opens the
 * alarm screen as well. `ring` asks `AlarmTriggerPolicy` for a style, may swap a finished call
 * alarm for a quiet "verified" note, starts `AlarmSoundPlayer`, and then hands off to one private
 * `ring…` method per style. Each of those methods follows the same order: read the console flag,
 * pick the normal or console channel id and the palette, create the channel, delete the older
 * channel ids, build a `PendingIntent`, then post the notification. Every style posts under its
 * own numeric offset added to the alarm id, so alarms of different styles do not replace each
 * other. The only state is constant: channel ids and vibration patterns.
 */
package com.example.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.CallAlarmActivity
import com.example.MainActivity
import com.example.data.model.CallAlarmEntity
import com.example.receiver.MakeCallReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Regex

/**
 * Shows and rings alarms, one notification style per alarm type.
 * When the console look is on, the console channels and accent colour are used.
 */
object AlarmTrigger {

    /**
     * Log tag passed to every `SafeLog` call in this object, so all of its warnings and errors can
     * be filtered together.
     */
    private const val TAG = "AlarmTrigger"

    // ---------- Notification channels ----------
    private const val CALL_CHANNEL = "smart_call_alarm_channel_v4"
    /**
     * Gentle channel, not a loud one: it is made by `ensureGentleChannel` at default importance
     * and is used only by `showVerifiedNotice`.
     */
    private const val VERIFIED_CHANNEL = "call_alarm_verified_channel_v3"
    private const val VIDEO_CHANNEL = "video_action_alarm_channel_v2"
    private const val MEME_CHANNEL = "meme_video_alarm_channel_v2"
    private const val FAMILY_HEALTH_CHANNEL = "family_health_alarm_channel_v2"
    private const val FAMILY_REMOTE_CHANNEL = "family_shield_alarm_channel_v2"
    private const val STAFF_CHANNEL = "staff_assigned_alarm_channel_v2"
    /**
     * Used only by `reportDropped`, which also creates it through `ensureGentleChannel`, so it
     * carries the notification sound and not the alarm sound.
     */
    private const val QUIET_CHANNEL = "call_alarm_quiet_channel_v1"

    // Sister channels used when the console look is on. They are created with the
    // same settings as the normal ones; only the name and the light colour differ.
    private const val TRON_CALL_CHANNEL = "whocaller_tron_call_alarm_channel_v1"
    private const val TRON_VERIFIED_CHANNEL = "whocaller_tron_verified_alarm_channel_v1"
    private const val TRON_VIDEO_CHANNEL = "whocaller_tron_video_alarm_channel_v1"
    private const val TRON_MEME_CHANNEL = "whocaller_tron_meme_alarm_channel_v1"
    private const val TRON_FAMILY_HEALTH_CHANNEL = "whocaller_tron_family_health_alarm_channel_v1"
    private const val TRON_FAMILY_REMOTE_CHANNEL = "whocaller_tron_family_alarm_channel_v1"
    private const val TRON_STAFF_CHANNEL = "whocaller_tron_staff_alarm_channel_v1"
    /**
     * Each console id is paired with the normal id above it in a `TronNoticeLook.channelFor` call,
     * together with the console flag read at ring time.
     */
    private const val TRON_QUIET_CHANNEL = "whocaller_tron_quiet_alarm_channel_v1"

    // Vibration patterns: standard alarms, family remote alarms and staff alarms
    private val ALARM_VIBRATION = longArrayOf(0, 1000, 500, 1000, 500, 1000)
    /**
     * Each array is a delay followed by alternating on and off times in milliseconds. This one
     * starts at once and gives three 800 ms buzzes with 400 ms rests, 3.2 s in all. The standard
     * pattern above runs 4 s.
     */
    private val FAMILY_VIBRATION = longArrayOf(0, 800, 400, 800, 400, 800)
    /**
     * Three 600 ms buzzes with 300 ms rests: 2.4 s, the shortest of the three patterns.
     */
    private val STAFF_VIBRATION = longArrayOf(0, 600, 300, 600, 300, 600)

    /**
     * True when the phone is allowed to show notices to this app.
     * If the phone cannot answer, it is assumed to be allowed.
     */
    fun notificationsAllowed(context: Context): Boolean {
        // Any exception from the compat manager ends in `true`, so callers read an unknown state
        // the same way as an allowed one.
        return try {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone could not say whether notices are on: ${e.message}")
            true // assume allowed when unknown
        }
    }

    /**
     * True only when THIS app is allowed a full-screen alarm over the lock screen.
     * Fine on older phones; checked properly from Android 14 onward.
     */
    fun fullScreenAllowed(context: Context): Boolean {
        return try {
            // Below API 34 there is no per-app full-screen switch to check, so the answer is
            // `true` without asking the system.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                true
            } else {
                // A missing `NotificationManager` makes the safe call yield `null`, and `null ==
                // true` is `false`. So a missing manager reports "not allowed", unlike an
                // exception, which reports `true`.
                context.getSystemService(NotificationManager::class.java)
                    ?.canUseFullScreenIntent() == true
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone could not say whether full screen notices are on: ${e.message}")
            true // assume allowed when unknown
        }
    }

    /**
     * Rings the right alarm for this alarm.
     * Returns true if the phone got it, false if it genuinely could not be shown.
     *
     * A call alarm that the policy says should not ring (for example because the
     * call was already made) shows a gentle "verified" note instead of ringing.
     */
    fun ring(
        context: Context,
        alarm: CallAlarmEntity,
        isTest: Boolean,
        alreadyCalled: Boolean = false,
        alreadyCalledAtMillis: Long = 0L
    ): Boolean {
        // The result is `true` whenever no exception escapes. The `Boolean` returned by each
        // `ring…` method is ignored, and a `null` notification manager inside them skips posting
        // without turning the result into `false`.
        return try {
            val type = alarm.alarmType
            // The style depends on both `alarmType` and `targetType`. It alone decides which
            // branch of the `when` below posts the notification.
            val style = AlarmTriggerPolicy.styleOf(type, alarm.targetType)

            // Call alarm that is already done: show the verified note and never ring.
            if (style == AlarmTriggerPolicy.Style.CALL &&
                !AlarmTriggerPolicy.shouldRingNow(type, isTest, alreadyCalled)
            ) {
                // `showVerifiedNotice` catches its own exceptions, so this early `true` is
                // returned even if the note failed. The sound player is never started on this
                // path.
                showVerifiedNotice(context, alarm, alreadyCalledAtMillis)
                return true
            }

            // The sound is started up front, before any notification or screen.
            if (AlarmTriggerPolicy.ringsOnThisPhone(style)) {
                // The flag passed tells the player whether the style is `REELS`. If a later step
                // throws, `ring` returns `false` after the player has already been started here.
                AlarmSoundPlayer.start(context, style == AlarmTriggerPolicy.Style.REELS)
            }

            // Hand the alarm to the notification that matches its style.
            when (style) {
                // Each branch returns `true` or throws. Which ones also open the alarm screen:
                // `VIDEO`, `REELS`, `FAMILY_HEALTH` and `CALL` do; `FAMILY_REMOTE` and `STAFF`
                // post a notification only.
                AlarmTriggerPolicy.Style.VIDEO ->
                    ringVideo(context, alarm)      // live movement alarms (pray, dance, sing…)
                AlarmTriggerPolicy.Style.REELS ->
                    ringMeme(context, alarm)       // Meme Video alarms (reels mode)
                AlarmTriggerPolicy.Style.FAMILY_HEALTH ->
                    ringFamilyHealth(context, alarm) // Family & Health medication/activity alarms
                AlarmTriggerPolicy.Style.FAMILY_REMOTE ->
                    ringFamilyRemote(context, alarm)  // Family Shield remote alarms
                AlarmTriggerPolicy.Style.STAFF ->
                    ringStaff(context, alarm)      // Staff assigned task alarms
                AlarmTriggerPolicy.Style.CALL ->
                    ringCall(context, alarm)       // call schedules and plain wake-ups
            }
            true
        } catch (e: Exception) {
            // Channel-creation failures are caught inside the `ensure…` helpers and never reach
            // here. This catch sees failures from building intents, building notifications or
            // posting them.
            SafeLog.e(TAG, "The alarm could not be rung: ${e.message}")
            false
        }
    }

    /**
     * Tells the owner that an alarm did not ring because it is paused or no longer
     * saved. A note that cannot be shown is logged.
     */
    fun reportDropped(context: Context, alarm: CallAlarmEntity) {
        try {
            // `"notification"` is the value of `Context.NOTIFICATION_SERVICE`. The safe cast gives
            // `null` rather than throwing, and every later use of `manager` is null-guarded.
            val manager = context.getSystemService("notification") as? NotificationManager
            val useConsole = TronNotificationChannels.isConsoleOn(context)
            // The quiet channel and its console sister are both gentle channels. Only the name,
            // which gains " - Console", and the light colour differ between them.
            val channelId = TronNoticeLook.channelFor(
                useConsole, QUIET_CHANNEL, TRON_QUIET_CHANNEL
            )
            // A `null` palette means no accent colour is set, either as the channel's light or as
            // the notification colour.
            val palette = TronNoticeLook.paintFor(useConsole, TronNotificationTheme.Kind.ALARM)
            ensureGentleChannel(
                context, manager, channelId,
                consoleChannelName(useConsole, "Alarms that stayed quiet"),
                "A short note when an alarm did not ring",
                palette?.let { it.accent.toArgb() }
            )

            // A blank or whitespace-only title falls back. For example, title `"   "` gives the
            // heading "Your alarm stayed quiet".
            val title = alarm.title.takeIf { it.isNotBlank() } ?: "Your alarm"
            // Posted under `9000 + id`: alarm 12 gives notification 9012. Posting again for the
            // same alarm replaces the note instead of stacking a second one. Low priority only
            // governs older phones; from API 26 the default-importance channel decides.
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("$title stayed quiet")
                .setContentText(
                    "This alarm is paused or no longer saved, so it did not ring. " +
                        "Turn it on to wake up on time."
                )
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
            palette?.let { builder.setColor(it.accent.toArgb()) }

            // Own id range for this note.
            manager?.notify((9000 + alarm.id).toInt(), builder.build())
        } catch (e: Exception) {
            // Any failure, including building or posting the note, ends here, so `reportDropped`
            // never throws to its caller.
            SafeLog.e(TAG, "The note about the quiet alarm could not be shown: ${e.message}")
        }
    }

    // ---------- Activity intent ----------
    // Intent for CallAlarmActivity, carrying everything the alarm screen needs in
    // its extras.
    internal fun alarmActivityIntent(context: Context, alarm: CallAlarmEntity, alarmType: String): Intent {
        // `FLAG_ACTIVITY_NEW_TASK` is needed because callers pass a plain `Context`, such as a
        // receiver's, and not an `Activity`.
        return Intent(context, CallAlarmActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            // Extra keys are plain strings. Renaming one here changes what the receiving activity
            // finds under that key, with no compile-time check.
            putExtra("alarm_id", alarm.id)
            putExtra("alarm_title", alarm.title)
            putExtra("contact_name", alarm.contactName)
            putExtra("target_phone", alarm.targetPhone)
            putExtra("lookback_hours", alarm.lookbackHours)
            // WHICH alarm screen to ring, as given by the caller.
            putExtra("alarm_type", alarmType)
            putExtra("action_type", alarm.actionType)
            putExtra("target_recipient_name", alarm.targetRecipientName)
            putExtra("task_notes", alarm.taskNotes)
            putExtra("target_duration_sec", alarm.targetDurationSec)
            putExtra("failsafe_enabled", alarm.failsafeEnabled)
            putExtra("reference_video_path", alarm.referenceVideoPath)
            putExtra("reference_motion_signature", alarm.referenceMotionSignature)
            // The alarm's target device id, passed as the family alarm id.
            putExtra("family_alarm_id", alarm.targetDeviceId)
        }
    }

    // ---------- Call follow-up alarm ----------
    // Reminder to call an important contact, or a plain wake-up when there is no
    // number. Sends a loud alert whose full-screen intent brings up the alarm screen.
    private fun ringCall(context: Context, alarm: CallAlarmEntity): Boolean {
        // Posts the loud call or wake-up notification under `3000 + id`, then also tries to open
        // `CallAlarmActivity` directly.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val rawPhone = alarm.targetPhone
        // Everything except digits and `'+'` is stripped. For example, "+1 (555) 123-4567" becomes
        // "+15551234567", and a number with no digits becomes empty.
        val digits = rawPhone.replace(Regex("[^\\d+]"), "")

        val useConsole = TronNotificationChannels.isConsoleOn(context)
        // Only this loud channel and the family-health channel ask to bypass Do Not Disturb. The
        // other loud channels pass `false`.
        val channelId = TronNoticeLook.channelFor(useConsole, CALL_CHANNEL, TRON_CALL_CHANNEL)
        val palette = TronNoticeLook.paintFor(useConsole, TronNotificationTheme.Kind.ALARM)

        val channelName = consoleChannelName(useConsole, "Smart Call Alarms")
        ensureAlarmChannel(
            nm, channelId, channelName,
            "Loud alarms reminding you to make important calls",
            ALARM_VIBRATION, true,
            palette?.let { it.accent.toArgb() }
        )
        // Runs on every call alarm, after the current channel exists, so the older ids never
        // appear in the phone's channel list. Each deletion is guarded on its own.
        removeChannels(nm, "smart_call_alarm_channel", "smart_call_alarm_channel_v2", "smart_call_alarm_channel_v3")

        val intent = alarmActivityIntent(context, alarm, alarm.alarmType)
        // Request code `4000 + id`, the same code `ringVideo` uses for the same alarm. With
        // `FLAG_UPDATE_CURRENT`, the later call replaces the extras of the earlier `PendingIntent`
        // instead of making a second one. `FLAG_IMMUTABLE` keeps other apps from filling in the
        // intent.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context, (4000 + alarm.id).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The title branch tests the raw number, not the stripped digits. A number like "ext."
        // still gets the "Time to Call" title, but because `digits` is empty, no Call Now button
        // is added below.
        val title = if (rawPhone.isNotBlank()) {
            "⏰ Time to Call ${alarm.contactName}!"
        } else {
            "⏰ Wake-Up Alarm: ${alarm.title}"
        }
        // `lookbackHours` is shown as stored. For example, 24 reads "…in the last 24 hours."
        val body = if (rawPhone.isNotBlank()) {
            "You haven't called ${PhoneNumberNormalizer.formatDisplay(digits)} in the last ${alarm.lookbackHours} hours."
        } else {
            "Wake up! Your scheduled alarm has arrived."
        }

        // High-priority alarm notification; its full-screen intent brings the alarm
        // screen forward.
        var builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(alarmSound())
            .setVibrate(ALARM_VIBRATION)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .setAutoCancel(true)
        // `builder` is reassigned because the chain is extended in steps: the colour and the call
        // action are added only when their inputs exist.
        if (palette != null) {
            builder = builder.setColor(palette.accent.toArgb())
        }

        // The Call Now button is added only when at least one digit or `'+'` survives the
        // stripping above.
        if (digits.isNotBlank()) {
            // One-tap Call Now, routed through MakeCallReceiver.
            val callIntent = Intent(context, MakeCallReceiver::class.java).apply {
                // `Uri.encode` turns `'+'` into "%2B", so the number survives inside the `tel:`
                // URI. The plain digits also travel in the "phone_number" extra.
                data = Uri.parse("tel:${Uri.encode(digits)}")
                putExtra("phone_number", digits)
            }
            // The request code comes from the number, not the alarm. Two alarms for the same
            // number share one broadcast `PendingIntent`, and the later one updates it.
            val callPendingIntent = PendingIntent.getBroadcast(
                context, 5000 + (Math.abs(digits.hashCode())), callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder = builder.addAction(android.R.drawable.ic_menu_call, "Call Now", callPendingIntent)
        }

        val notification = builder.build()
        // Posted under `3000 + id`. `showVerifiedNotice` and `ringVideo` use the same id, so for
        // one alarm any of these replaces the others on screen.
        nm?.notify((3000 + alarm.id).toInt(), notification)

        // Also try to bring the alarm screen up immediately. Harmless if the OS
        // blocks it — the full-screen intent in the notification already brings it forward.
        openAlarmScreen(context, intent)
        // Always `true`. A `null` manager only skips posting; the activity launch is still
        // attempted.
        return true
    }

    /**
     * Shown instead of the full-screen alarm for a call alarm that is already done.
     */
    private fun showVerifiedNotice(context: Context, alarm: CallAlarmEntity, calledAtMillis: Long) {
        try {
            // Called only from `ring` for call-style alarms that the policy says should not ring.
            // It posts no full-screen intent and starts no sound player.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

            val useConsole = TronNotificationChannels.isConsoleOn(context)
            val channelId = TronNoticeLook.channelFor(useConsole, VERIFIED_CHANNEL, TRON_VERIFIED_CHANNEL)
            // Uses the `SUCCESS` palette kind, while every loud alarm here uses `ALARM`.
            val palette = TronNoticeLook.paintFor(useConsole, TronNotificationTheme.Kind.SUCCESS)

            ensureGentleChannel(context, nm, channelId,
                consoleChannelName(useConsole, "Call Alarm Verified"),
                "Gentle confirmations for call alarms that are already done",
                palette?.let { it.accent.toArgb() }
            )
            // Old verified channel ids are deleted after the current one is ensured, each under
            // its own guard.
            removeChannels(nm, "call_alarm_verified_channel", "call_alarm_verified_channel_v2")

            val callTime = if (calledAtMillis > 0) {
                // Formats in the phone's locale as a 12-hour time. For example, 14:05 shows as
                // "02:05 PM" in an English locale. Zero or any non-positive time shows "earlier
                // today" instead.
                SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(calledAtMillis))
            } else {
                "earlier today"
            }
            // As in `ringCall`, the branch depends on whether `targetPhone` is blank: blank means
            // a wake-up alarm, otherwise the contact's name is shown.
            val title = if (alarm.targetPhone.isNotBlank()) "✅ Call Verified: ${alarm.contactName}"
                        else "✅ Wake-Up Verified: ${alarm.title}"
            val body = if (alarm.targetPhone.isNotBlank()) "You already called ${alarm.contactName} at $callTime. Alarm skipped!"
                       else "Outgoing activity detected at $callTime. Alarm skipped!"

            // `Notification.DEFAULT_ALL` asks for the default sound, vibration and lights. These
            // apply on phones below API 26. From API 26 the gentle channel's settings are used.
            var builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
            if (palette != null) {
                builder = builder.setColor(palette.accent.toArgb())
            }

            val notification = builder.build()
            // Same id as the ringing call notification, `3000 + id`, so a verified note replaces
            // any call alarm for this alarm still on screen.
            nm?.notify((3000 + alarm.id).toInt(), notification)
        } catch (e: Exception) {
            // Errors are logged and swallowed, so `ring` still returns `true` after a failed note.
            SafeLog.e(TAG, "The note about the finished call could not be shown: ${e.message}")
        }
    }

    // ---------- Standard: live video / movement action alarm (pray, dance, sing…) ----------
    private fun ringVideo(context: Context, alarm: CallAlarmEntity): Boolean {
        // Loud movement alarm. It rings on the standard pattern, does not ask to bypass Do Not
        // Disturb, and opens the alarm screen with type "VIDEO_ACTION".
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        val useConsole = TronNotificationChannels.isConsoleOn(context)
        val channelId = TronNoticeLook.channelFor(useConsole, VIDEO_CHANNEL, TRON_VIDEO_CHANNEL)
        val palette = TronNoticeLook.paintFor(useConsole, TronNotificationTheme.Kind.ALARM)

        val channelName = consoleChannelName(useConsole, "Live Video Action Alarms")
        ensureAlarmChannel(
            nm, channelId, channelName,
            "Video Action Alarms that check your movement (praying, dancing, singing)",
            ALARM_VIBRATION, false,
            palette?.let { it.accent.toArgb() }
        )
        removeChannels(nm, "video_action_alarm_channel")

        // The fixed type "VIDEO_ACTION" is sent to the alarm screen instead of the alarm's stored
        // `alarmType`.
        val intent = alarmActivityIntent(context, alarm, "VIDEO_ACTION")
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context, (4000 + alarm.id).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Any `actionType` not listed, including blank, gets "HI". The match is exact, so
        // "praying" in lower case also gets "HI".
        val emoji = when (alarm.actionType) {
            "PRAYING" -> "PR"
            "DANCING" -> "DN"
            "SINGING" -> "SG"
            "JUMPING" -> "JP"
            else -> "HI"
        }

        // For example, action "DANCING", title "Morning" and 30 s build "DN Action Alarm: Morning"
        // with "Complete DANCING action for 30s to dismiss alarm!"
        var builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("$emoji Action Alarm: ${alarm.title}")
            .setContentText("Complete ${alarm.actionType} action for ${alarm.targetDurationSec}s to dismiss alarm!")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(alarmSound())
            .setVibrate(ALARM_VIBRATION)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .setAutoCancel(true)
        if (palette != null) {
            builder = builder.setColor(palette.accent.toArgb())
        }

        val notification = builder.build()
        // Shares `3000 + id` with the call alarm and the verified note for the same alarm id.
        nm?.notify((3000 + alarm.id).toInt(), notification)

        // Also open the alarm screen directly.
        openAlarmScreen(context, intent)
        // Always `true`; a failed screen launch is logged inside `openAlarmScreen`.
        return true
    }

    // ---------- Meme: hilarious video alarm (reels) ----------
    private fun ringMeme(context: Context, alarm: CallAlarmEntity): Boolean {
        // Unlike the other loud styles, this notification is ongoing and not auto-cancelled, so it
        // stays until something cancels id `5000 + id`.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        val useConsole = TronNotificationChannels.isConsoleOn(context)
        val channelId = TronNoticeLook.channelFor(useConsole, MEME_CHANNEL, TRON_MEME_CHANNEL)
        val palette = TronNoticeLook.paintFor(useConsole, TronNotificationTheme.Kind.ALARM)

        val channelName = consoleChannelName(useConsole, "Meme Video Alarms")
        ensureAlarmChannel(
            nm, channelId, channelName,
            "Meme Video Alarms that wake you up with a favourite clip",
            ALARM_VIBRATION, false,
            palette?.let { it.accent.toArgb() }
        )
        removeChannels(nm, "meme_video_alarm_channel")

        val intent = alarmActivityIntent(context, alarm, "MEME_VIDEO")
        // The activity request code and the notification id are both `5000 + id`. Alarm 12 uses
        // 5012 for each.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context, (alarm.id + 5000).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // `setOngoing(true)` stops a swipe from dismissing it. `setAutoCancel(false)` keeps a tap
        // on it from removing it.
        var builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("😂 Meme Alarm: ${alarm.title}")
            .setContentText("Wake up! Your hilarious meme video is playing.")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(alarmSound())
            .setVibrate(ALARM_VIBRATION)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .setAutoCancel(false)
            .setOngoing(true)
        if (palette != null) {
            builder = builder.setColor(palette.accent.toArgb())
        }

        val notification = builder.build()
        // Alarm 7 posts as 5007. This range can also hold request codes used by `ringCall`'s Call
        // Now broadcast, but those are broadcast request codes, not notification ids.
        nm?.notify((5000 + alarm.id).toInt(), notification)

        openAlarmScreen(context, intent)
        return true
    }

    // ---------- Family & Health: interactive medication/activity alarm ----------
    // The full-screen alarm lets the user mark it Taken / Skipped.
    // Sound + vibration use the existing alarm-style channel settings.
    private fun ringFamilyHealth(context: Context, alarm: CallAlarmEntity): Boolean {
        // Loud and allowed to ask for Do Not Disturb bypass, like the call alarm. The activity
        // receives "FAMILY_HEALTH" and the task notes in its extras.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        val useConsole = TronNotificationChannels.isConsoleOn(context)
        val channelId = TronNoticeLook.channelFor(useConsole, FAMILY_HEALTH_CHANNEL, TRON_FAMILY_HEALTH_CHANNEL)
        val palette = TronNoticeLook.paintFor(useConsole, TronNotificationTheme.Kind.ALARM)

        val channelName = consoleChannelName(useConsole, "Family Health & Medicine Alarms")
        ensureAlarmChannel(
            nm, channelId, channelName,
            "Loud interactive medication and activity alarms with confirmation",
            ALARM_VIBRATION, true,
            palette?.let { it.accent.toArgb() }
        )
        removeChannels(nm, "family_health_alarm_channel")

        val intent = alarmActivityIntent(context, alarm, "FAMILY_HEALTH")
        // Request code and notification id both use `8000 + id`.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context, (alarm.id + 8000).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A recipient "Grandma" gives the heading suffix "For Grandma". A blank recipient gives
        // "Family Health".
        val dependant = alarm.targetRecipientName.takeIf { it.isNotBlank() }?.let { "For $it" } ?: "Family Health"
        // Blank notes fall back to a stock line. The same text feeds both the short line and the
        // expanded `BigTextStyle`.
        val notes = alarm.taskNotes.takeIf { it.isNotBlank() } ?: "Time to take your scheduled medication or activity."

        var builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("💊 ${alarm.title} • $dependant")
            .setContentText(notes)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$notes\n\nTap to confirm whether taken or skipped."))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(alarmSound())
            .setVibrate(ALARM_VIBRATION)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .setAutoCancel(true)
        // The palette colour is set as the notification accent only when the console look supplies
        // one.
        if (palette != null) builder = builder.setColor(palette.accent.toArgb())

        val notification = builder.build()
        // Alarm 12 posts as 8012, a range no other style here uses.
        nm?.notify((8000 + alarm.id).toInt(), notification)

        openAlarmScreen(context, intent)
        return true
    }

    // ---------- Family Shield: remote alarm for a child / dependent device ----------
    // A high-priority notification that opens the Family Shield screen when tapped;
    // no full-screen intent.
    private fun ringFamilyRemote(context: Context, alarm: CallAlarmEntity): Boolean {
        // Opens `MainActivity` with a `navigate_to` extra instead of the alarm screen. There is no
        // full-screen intent and no direct launch.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        val useConsole = TronNotificationChannels.isConsoleOn(context)
        val channelId = TronNoticeLook.channelFor(useConsole, FAMILY_REMOTE_CHANNEL, TRON_FAMILY_REMOTE_CHANNEL)
        val palette = TronNoticeLook.paintFor(useConsole, TronNotificationTheme.Kind.ALARM)

        val channelName = consoleChannelName(useConsole, "Family Alarms AI")
        ensureAlarmChannel(
            nm, channelId, channelName,
            "Remote wake-up and schedule alarms for child and dependent devices",
            FAMILY_VIBRATION, false,
            palette?.let { it.accent.toArgb() }
        )
        removeChannels(nm, "family_shield_alarm_channel")

        // `CLEAR_TOP` with `NEW_TASK` lets a tap reach an existing `MainActivity` from outside an
        // activity. The `navigate_to` and `alarm_id` extras go with it.
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("navigate_to", "FAMILY_SHIELD")
            putExtra("alarm_id", alarm.id)
        }
        // Request code `6000 + id`, matching the notification id below.
        val pendingIntent = PendingIntent.getActivity(
            context, (alarm.id + 6000).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A blank recipient name falls back to the generic label; otherwise the name is prefixed
        // with the child marker.
        val targetLabel = alarm.targetRecipientName.takeIf { it.isNotBlank() }?.let { "👶 Child: $it" } ?: "👨‍👩‍👧 Family Shield Alarm"
        val taskNotes = alarm.taskNotes.takeIf { it.isNotBlank() } ?: "Scheduled remote wake-up alert active for child device."

        // Only the exact string "URGENT" gets maximum priority; any other value, including
        // "urgent", gets high. Priority only applies below API 26, since the channel is always
        // high importance.
        var builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("👨‍👩‍👧 ${alarm.title} • $targetLabel")
            .setContentText(taskNotes)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$taskNotes\n\nPriority: ${alarm.priority} • Remote trigger dispatched to paired dependent device."))
            .setPriority(if (alarm.priority == "URGENT") NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(alarmSound())
            .setVibrate(FAMILY_VIBRATION)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        if (palette != null) builder = builder.setColor(palette.accent.toArgb())

        val notification = builder.build()
        // Alarm 12 posts as 6012.
        nm?.notify((6000 + alarm.id).toInt(), notification)

        // No auto-launch of a screen for this alarm.
        return true
    }

    // ---------- Staff Management: assigned work deliverable alarm ----------
    // Simple local alarm for task due times / standups, with no full-screen takeover.
    private fun ringStaff(context: Context, alarm: CallAlarmEntity): Boolean {
        // Same shape as the family remote alarm, but with `STAFF_VIBRATION`, request code and id
        // `7000 + id`, and the "STAFF_MANAGEMENT" screen target.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        val useConsole = TronNotificationChannels.isConsoleOn(context)
        val channelId = TronNoticeLook.channelFor(useConsole, STAFF_CHANNEL, TRON_STAFF_CHANNEL)
        val palette = TronNoticeLook.paintFor(useConsole, TronNotificationTheme.Kind.ALARM)

        val channelName = consoleChannelName(useConsole, "Staff Assigned Alarms")
        ensureAlarmChannel(
            nm, channelId, channelName,
            "Assigned task and standup alarms for organization staff members",
            STAFF_VIBRATION, false,
            palette?.let { it.accent.toArgb() }
        )
        removeChannels(nm, "staff_assigned_alarm_channel")

        // `MainActivity` receives "STAFF_MANAGEMENT" under `navigate_to` plus the alarm id. It is
        // reached only by tapping; nothing is launched when the alarm fires.
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("navigate_to", "STAFF_MANAGEMENT")
            putExtra("alarm_id", alarm.id)
        }
        val pendingIntent = PendingIntent.getActivity(
            context, (alarm.id + 7000).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A blank recipient name gives the generic staff label; otherwise the name follows "💼
        // Staff: ".
        val staffTag = alarm.targetRecipientName.takeIf { it.isNotBlank() }?.let { "💼 Staff: $it" } ?: "💼 Staff Assigned Alarm"
        val taskNotes = alarm.taskNotes.takeIf { it.isNotBlank() } ?: "Scheduled work deliverable and standup check-in active."

        // As with family remote alarms, an exact "URGENT" gives maximum priority and anything else
        // gives high.
        var builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("💼 ${alarm.title} • $staffTag")
            .setContentText(taskNotes)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$taskNotes\n\nPriority: ${alarm.priority} • Assigned by organization owner."))
            .setPriority(if (alarm.priority == "URGENT") NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(alarmSound())
            .setVibrate(STAFF_VIBRATION)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        if (palette != null) builder = builder.setColor(palette.accent.toArgb())

        val notification = builder.build()
        // Alarm 12 posts as 7012. The notification is auto-cancelled, so tapping it removes it.
        nm?.notify((7000 + alarm.id).toInt(), notification)

        // No auto-launch — notification only.
        return true
    }

    // Starts the alarm-screen activity now if the app is reachable. Failures are logged
    // but do not matter, because every one of these alarms also posts a full-screen
    // notification that brings the screen forward on its own.
    private fun openAlarmScreen(context: Context, intent: Intent) {
        // `startActivity` can throw when the launch is refused. The exception is caught and logged
        // as a warning, so the ringing method still returns `true`.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm screen could not be opened. The sound is still ringing: ${e.message}")
        }
    }

    // The default alarm sound, falling back to the default ringtone.
    private fun alarmSound(): Uri? =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

    /**
     * For example, "Smart Call Alarms" becomes "Smart Call Alarms - Console" when the console look
     * is on. The id also changes, so each look has its own entry in the phone's settings.
     */
    private fun consoleChannelName(useConsole: Boolean, base: String) =
        if (useConsole) "$base - Console" else base

    /**
     * Creates an alarm channel, as safely as possible.
     * Each piece of setup gets its own guard so a single refusal never prevents the
     * channel from existing, and no exception escapes to the caller.
     */
    private fun ensureAlarmChannel(
        nm: NotificationManager?,
        id: String,
        name: String,
        description: String,
        vibration: LongArray,
        bypassDoNotDisturb: Boolean,
        lightColor: Int? = null
    ) {
        // Channels exist only from API 26. Below it the method returns at once, and the builder's
        // own priority, sound and vibration set how the alarm behaves.
        if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        try {
            // High importance lets the notification appear as a heads-up alert.
            // `VISIBILITY_PUBLIC` shows its full text on the lock screen.
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
                this.description = description
                enableVibration(true)
                vibrationPattern = vibration
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                // Lights are turned on only when a colour is given. With a `null` colour the
                // channel keeps its default light setting.
                if (lightColor != null) {
                    this.enableLights(true)
                    this.lightColor = lightColor
                }
            }

            // A refusal to bypass quiet time is tolerable. Losing the whole channel is not.
            try {
                // Its own guard lets the channel still be created, with sound and vibration, if
                // this setting throws.
                channel.setBypassDnd(bypassDoNotDisturb)
            } catch (e: Exception) {
                SafeLog.w(TAG, "The alarm channel could not be given quiet-time access: ${e.message}")
            }
            try {
                // The sound is tagged as alarm usage, so it plays on the alarm stream.
                // `FLAG_AUDIBILITY_ENFORCED` asks the system to keep it audible. If `alarmSound()`
                // is `null`, the channel keeps its default sound.
                alarmSound()?.let { sound ->
                    channel.setSound(
                        sound,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .build()
                    )
                }
            } catch (e: Exception) {
                SafeLog.w(TAG, "The alarm channel could not be given a sound: ${e.message}")
            }

            // Creating a channel whose id already exists does not replace its importance, sound or
            // vibration. Changing those means using a new id, with the old one added to a
            // `removeChannels` call.
            nm.createNotificationChannel(channel)
        } catch (e: Exception) {
            SafeLog.e(TAG, "The alarm channel could not be made: ${e.message}")
        }
    }

    /** Channel for gentle notes: default importance and the notification sound. */
    private fun ensureGentleChannel(
        context: Context,
        nm: NotificationManager?,
        id: String,
        name: String,
        description: String,
        lightColor: Int? = null
    ) {
        // Below API 26 there are no channels, so the builder's priority and defaults govern the
        // note instead.
        if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        try {
            // Default importance: the note makes a sound but does not pop up as a heads-up alert
            // the way the high-importance alarm channels do.
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                this.description = description
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                if (lightColor != null) {
                    this.enableLights(true)
                    this.lightColor = lightColor
                }
            }

            try {
                // Prefers the sound the user picked for notifications. If there is none, it falls
                // back to the system default notification sound. A failure here leaves the channel
                // on its default sound.
                val sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                sound?.let { channel.setSound(it, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                }
            } catch (e: Exception) {
                SafeLog.w(TAG, "The gentle channel could not be given a sound: ${e.message}")
            }

            // Any failure while building or registering the channel is logged, and the note is
            // then posted to whatever channel already exists under this id.
            nm.createNotificationChannel(channel)
        } catch (e: Exception) {
            SafeLog.e(TAG, "The gentle channel could not be made: ${e.message}")
        }
    }

    private fun removeChannels(nm: NotificationManager?, vararg ids: String) {
        // Deletion is skipped below API 26, and also when the manager is `null`.
        if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        for (id in ids) {
            // Each id is deleted under its own guard, so one failed deletion does not stop the
            // ones after it.
            try {
                nm.deleteNotificationChannel(id)
            } catch (e: Exception) {
                SafeLog.w(TAG, "An old alarm channel could not be removed: ${e.message}")
            }
        }
    }
}
