/*
 * Posts a missed-call notification when a call is removed, then reposts the ongoing-call
 * notification if another call is still live. The number comes from the call handle, or from the
 * gateway's original address, and is stripped to digits and plus. Calls with no usable number are
 * dropped. The caller name comes from the fast cache or a contact lookup and is vetted. It then
 * sets the title, the subtitle and the extras of the intent that opens CallActivity. On Android O
 * and later the channel is set up before notify, and any failure is logged and swallowed.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telecom.Call
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.WhoCallerRepository
import com.example.receiver.MakeCallReceiver
import com.example.util.CallNotificationManager
import com.example.util.ContactLookupHelper
import com.example.util.FastCacheManager
import com.example.util.NotificationHelper
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import com.example.util.TronNoticeLook
import com.example.util.TronNotificationChannels
import com.example.util.TronNotificationTheme

/**
 * This must run in a coroutine. A null nm skips channel setup and posting, but the ongoing-call
 * refresh still runs.
 */
internal suspend fun WhoCallerInCallService.handleCallRemoved(
    call: Call,
    nm: NotificationManager?,
    hasActiveOngoingCall: Boolean
) {
    val phoneNum = try {
        val handle = call.details?.handle ?: call.details?.gatewayInfo?.originalAddress
        val raw    = handle?.schemeSpecificPart ?: ""
        // Only digits and plus are kept, so "tel:+1 (555) 010-0000" becomes "+15550100000". An
        // empty result becomes "Unknown", which the next check rejects.
        raw.replace(Regex("[^\\d+]"), "").let { it.ifBlank { "Unknown" } }
    } catch (e: Exception) { SafeLog.w("WhoCallerInCallService", "Something in this part did not work", e); return }

    // Withheld or unreadable numbers get no missed-call notification at all.
    if (phoneNum.isBlank() || phoneNum == "Unknown") return

    try {
        val db = WhoCallerDatabase.getDatabase(applicationContext, serviceScope)
        val repository = WhoCallerRepository(
            db.callerDao(), db.callLogDao(), db.spamReportDao(), db.phoneCommentDao()
        )
        // A cached name skips the full contact lookup.
        val fastName = FastCacheManager.getFastName(phoneNum)
        val resolvedCaller = if (fastName != null) {
            ContactLookupHelper.ResolvedCaller(fastName, phoneNum, true)
        } else {
            ContactLookupHelper.resolveCaller(applicationContext, phoneNum)
        }
        // The vetted name, not the raw lookup result, feeds both the title and the intent extras.
        val cleanName = vettedNameFor(resolvedCaller.name, phoneNum)
        val callerIsSpam = resolvedCaller.isSpam

        val alertIntent = Intent(applicationContext, CallActivity::class.java).apply {
            // Bring an existing call screen to the front instead of stacking a new one.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra("caller_phone", phoneNum)
            putExtra("caller_name", cleanName)
            putExtra("caller_is_spam", callerIsSpam)
            // These extras give the screen opened from the notification the number, vetted name,
            // spam flag and a MISSED call type.
            putExtra("call_type", "MISSED")
        }

        // Routes to the chosen look.
        val useConsole = TronNotificationChannels.isConsoleOn(applicationContext)
        // The console look and the default look post to different channel ids. Switching looks
        // therefore changes which channel's sound and importance apply.
        val channelId = TronNoticeLook.channelFor(
            useConsole, NotificationHelper.toneChannelId(applicationContext, "whocaller_missed_calls_v3"),
            NotificationHelper.toneChannelId(applicationContext, "whocaller_tron_missed_calls_channel_v1"))
        val lookPaint = TronNoticeLook.paintFor(useConsole, TronNotificationTheme.Kind.MISSED_CALL)

        // Resolve the user-chosen missed-call ringtone (stored as a Uri string).
        // Read from the file Settings writes ("venom_prefs"). Null = fall back to system default.
        val missedSoundUri: Uri? = try {
            val uriStr = applicationContext
                .getSharedPreferences("venom_prefs", Context.MODE_PRIVATE)
                .getString("notification_ringtone_uri", null)
            // A blank string counts as unset, and any exception while reading also yields null.
            if (!uriStr.isNullOrBlank()) Uri.parse(uriStr) else null
        } catch (_: Exception) { null }

        // Default to the notification sound, not the incoming-call ring.
        val soundUri = missedSoundUri
            ?: RingtoneManager.getActualDefaultRingtoneUri(applicationContext, RingtoneManager.TYPE_NOTIFICATION)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: Settings.System.DEFAULT_NOTIFICATION_URI

        val audioAttrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm != null) {
                // Removes older missed-call channels.
                try {
                    // A failure here is logged and does not stop the channel creation below.
                    nm.deleteNotificationChannel("missed_call_channel")
                    nm.deleteNotificationChannel("whocaller_missed_calls_v2")
                } catch (e: Exception) { SafeLog.w("WhoCallerInCallService", "Something in this part did not work", e) }

                if (useConsole) {
                    // Console mode hands channel setup to NotificationHelper, so soundUri is not
                    // attached to a channel in this branch.
                    NotificationHelper.createNotificationChannel(applicationContext)
                } else {
                    // The channel carries the chosen ringtone.
                    val ch = NotificationChannel(channelId, "Missed Calls",
                        NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "WhoCaller Missed Call Alerts"; enableVibration(true)
                        setSound(soundUri, audioAttrs)
                    }
                    // Creating a channel whose id already exists does not change its sound, so the
                    // id carries the tone (toneChannelId).
                    nm.createNotificationChannel(ch)
                }
            }
        }

        // The request code is the number's hash, so each number keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras when the same number is missed again.
        val contentIntent = PendingIntent.getActivity(
            applicationContext, phoneNum.hashCode(), alertIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val callBackIntent = Intent(applicationContext, MakeCallReceiver::class.java).apply {
            // The tel: data Uri, with the number encoded, keeps each number's broadcast intent
            // distinct.
            data = Uri.parse("tel:" + Uri.encode(phoneNum))
            putExtra("phone_number", phoneNum)
        }
        val callBackPi = PendingIntent.getBroadcast(
            applicationContext, Math.abs(phoneNum.hashCode()) + 1000, callBackIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val formattedNum = PhoneNumberNormalizer.formatDisplay(phoneNum)
        // The saved name is shown only when it adds something beyond the number. A name equal to
        // the formatted number, "Unknown" or "Private Number" falls back to the number only.
        val showSavedName = cleanName.isNotBlank() &&
            !cleanName.equals("Unknown", ignoreCase = true) &&
            !cleanName.equals("Private Number", ignoreCase = true) &&
            !cleanName.equals(formattedNum, ignoreCase = true)

        // With a name, the title is "Missed Call from Name" and the text is the formatted number.
        // Without one, the title uses the formatted number and the text reads "Missed Call".
        val title = "Missed Call from ${if (showSavedName) cleanName else formattedNum}"
        val sub   = if (showSavedName) formattedNum else "Missed Call"

        // Priority, sound and defaults on the builder matter only below Android O, because newer
        // systems take them from the channel.
        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_missed_call)
            .setContentTitle(title)
            .setContentText(sub)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            // Show content on the lock screen.
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setSound(soundUri) // from Android O the channel sound is used
            .setDefaults(NotificationCompat.DEFAULT_ALL and NotificationCompat.DEFAULT_SOUND.inv())
            .addAction(android.R.drawable.ic_menu_call, "Call Back", callBackPi)

        if (lookPaint != null) {
            // A null paint leaves the system's default notification colour.
            builder.setColor(lookPaint.accent.toArgb())
        }

        // Per-number notification id.
        val nid = (phoneNum.hashCode() and 0x7FFF) + 20000
        // Masking to 15 bits gives ids from 20000 to 52767. A repeat miss from the same number
        // replaces its notification, and two numbers whose hashes share the low 15 bits also share
        // one.
        nm?.notify(nid, builder.build())

        // Update the ongoing in-call notification label.
        if (hasActiveOngoingCall) {
            // The state read here belongs to the call still in progress, held in CallManager, not
            // to the removed call.
            val pNum = CallManager.activeCallerPhone.value
            val pName = vettedNameFor(CallManager.activeCallerName.value, pNum)
            val toShow = pName.ifBlank { PhoneNumberNormalizer.formatDisplay(pNum) }
            // A start time of zero or less is replaced by the current time, so the shown timer
            // counts from now.
            val startTime = CallManager.callStartTime.value.let { if (it > 0) it else System.currentTimeMillis() }

            // A blank or "Unknown" active number skips the repost.
            if (pNum.isNotBlank() && pNum != "Unknown") {
                CallNotificationManager.showOngoingCallNotification(
                    applicationContext,
                    pNum,
                    toShow,
                    CallManager.isOutgoing.value,
                    CallManager.activeSimSlot.value,
                    startTime,
                    CallManager.isMuted.value,
                    CallManager.isSpeaker.value,
                    false
                )
            }
        }

    } catch (e: Exception) {
        // Failures in lookup, channel setup or posting end here, so the caller never receives an
        // exception.
        SafeLog.w("WhoCallerInCallService", "Something in this part did not work", e)
    }
}
