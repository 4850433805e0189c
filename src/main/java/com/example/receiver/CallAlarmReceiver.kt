/*
 * Handles two kinds of broadcasts: phone events such as boot, time or timezone changes and app
 * updates, which set every alarm again, and a due alarm, which is checked and then rung. For a due
 * alarm, onReceive takes a wake lock and calls goAsync, then runs prepareAlarm under a time budget
 * on an IO coroutine. prepareAlarm and hasRecentOutgoingCall decide whether the alarm still exists
 * and whether the call was already made. The result picks between reporting a dropped alarm and
 * ringing through AlarmTrigger, and rememberTrigger then records the ring and disables or
 * reschedules the alarm.
 */
package com.example.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmTrigger
import com.example.util.AlarmTriggerPolicy
import com.example.util.CallAlarmScheduler
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Catches the moment an alarm is due, and the phone events after which all
 * alarms have to be set again.
 *
 * For a due alarm it works out which alarm this is, checks whether the call
 * has already been made, and hands the ringing to [AlarmTrigger].
 */
class CallAlarmReceiver : BroadcastReceiver() {

    /**
     * WAKE_LOCK_MILLIS is larger than LOOKUP_BUDGET_MILLIS, so the CPU stays awake for the whole
     * check plus the time left to ring and record the trigger.
     */
    private companion object {
        const val TAG = "CallAlarmReceiver"
        // How long the CPU is allowed to stay awake while the alarm decides.
        const val WAKE_LOCK_MILLIS = 60_000L
        // How long the check may take before the alarm rings regardless.
        const val LOOKUP_BUDGET_MILLIS = 9_000L
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only the four phone events are matched here; any other action, including the alarm's own
        // intent, falls through to the due-alarm path below.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // These come from the phone itself, not from an alarm that is
                // due, so there is nothing to ring and no wake lock to keep.
                val pendingResult = goAsync()
                // finish is in finally, so the pending broadcast is always closed even when
                // rescheduling throws.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        CallAlarmScheduler.rescheduleAllAlarms(context)
                    } catch (e: Exception) {
                        SafeLog.e(TAG, "The alarms could not be set again after the phone changed: ${e.message}")
                    } finally {
                        pendingResult.finish()
                    }
                }
                // Returning here keeps a phone event from also being treated as a due alarm with
                // no id.
                return
            }
        }

        // A missing extra gives 0, which prepareAlarm treats as an alarm that is not set.
        val alarmId = intent.getLongExtra("alarm_id", 0L)
        // The intent copy is built before any async work so it can still be used when the lookup
        // times out or the alarm is dropped.
        val fallback = alarmFromIntent(intent)

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val wakeLock = powerManager?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "WhoCaller:CallAlarmWakeLock"
        )
        // The lock has its own timeout, so it lets go after 60 seconds even if the release in
        // finally never runs.
        wakeLock?.acquire(WAKE_LOCK_MILLIS)

        // goAsync lets onReceive return while the coroutine works; the result must be finished
        // once, which the finally block does.
        val pendingResult = goAsync()
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                // On timeout, withTimeout cancels prepareAlarm, so any database or call-history
                // read still running is abandoned.
                val prepared: AlarmCheck = try {
                    withTimeout(LOOKUP_BUDGET_MILLIS) {
                        prepareAlarm(context, scope, alarmId)
                    }
                } catch (e: TimeoutCancellationException) {
                    SafeLog.w(TAG, "The alarm could not be checked in time. It is ringing anyway.")
                    AlarmCheck.TimedOut
                }

                // The when covers every AlarmCheck case, so each due alarm either rings or is
                // reported.
                when (prepared) {
                    is AlarmCheck.Dropped -> {
                        // The alarm was turned off or no longer exists; report
                        // it instead of staying silent.
                        AlarmTrigger.reportDropped(context, fallback)
                    }
                    is AlarmCheck.Ready -> {
                        AlarmTrigger.ring(
                            context = context,
                            alarm = prepared.alarm,
                            isTest = false,
                            alreadyCalled = prepared.alreadyCalled,
                            alreadyCalledAtMillis = prepared.alreadyCalledAtMillis
                        )
                        // The trigger is recorded only after ring returns; if ring throws, the
                        // catch below skips it.
                        rememberTrigger(context, scope, alarmId)
                    }
                    is AlarmCheck.TimedOut -> {
                        // Ring with what we know rather than nothing at all.
                        AlarmTrigger.ring(
                            context = context,
                            alarm = fallback,
                            isTest = false
                        )
                        rememberTrigger(context, scope, alarmId)
                    }
                }
            } catch (e: Exception) {
                SafeLog.e(TAG, "The alarm could not be rung: ${e.message}")
            } finally {
                // Each cleanup step has its own try, so a failed release cannot keep finish or
                // scope.cancel from running.
                try {
                    if (wakeLock?.isHeld == true) wakeLock.release()
                } catch (e: Exception) {
                    SafeLog.w(TAG, "The phone could not be let go of after the alarm: ${e.message}")
                }
                try {
                    pendingResult.finish()
                } catch (e: Exception) {
                    SafeLog.w(TAG, "The alarm could not be closed: ${e.message}")
                }
                scope.cancel()
            }
        }
    }

    /**
     * Ready carries the saved alarm and the call check, and the two objects carry nothing because
     * their handling only needs the intent copy.
     */
    private sealed class AlarmCheck {
        class Ready(val alarm: CallAlarmEntity, val alreadyCalled: Boolean, val alreadyCalledAtMillis: Long) : AlarmCheck()
        object Dropped : AlarmCheck()
        object TimedOut : AlarmCheck()
    }

    /**
     * Returns Dropped when the id is 0 or less, the row is gone, or the alarm is turned off;
     * otherwise Ready with the result of the call check.
     */
    private suspend fun prepareAlarm(context: Context, scope: CoroutineScope, alarmId: Long): AlarmCheck {
        val db = WhoCallerDatabase.getDatabase(context, scope)
        val current = if (alarmId > 0) db.callAlarmDao().getAlarmById(alarmId) else null
        if (alarmId <= 0 || current == null || !current.isEnabled) {
            SafeLog.w(TAG, "An alarm that is not set was not rung. The person is being told.")
            return AlarmCheck.Dropped
        }

        val fresh = current
        val (alreadyCalled, calledAt) = hasRecentOutgoingCall(context, db, fresh)
        return AlarmCheck.Ready(fresh, alreadyCalled, calledAt)
    }

    private suspend fun hasRecentOutgoingCall(
        context: Context,
        db: WhoCallerDatabase,
        alarm: CallAlarmEntity
    ): Pair<Boolean, Long> {
        // Keeps digits and plus signs, so "+44 20 7946 0018" becomes "+442079460018" and last10
        // becomes "2079460018".
        val cleanPhone = alarm.targetPhone.replace(Regex("[^\\d+]"), "")
        val last10 = cleanPhone.replace(Regex("[^\\d]"), "").takeLast(10)
        // Only CALL alarms whose number has at least one digit are checked; all others count as
        // not yet called.
        val shouldCheckCallLog = alarm.alarmType == "CALL" && last10.isNotBlank()

        if (!shouldCheckCallLog) return false to 0L

        // A lookback below 1 is raised to 1 hour; 12 hours gives a cutoff 43,200,000 ms before
        // now.
        val lookbackHours = alarm.lookbackHours.coerceAtLeast(1)
        val cutoffTime = System.currentTimeMillis() - (lookbackHours * 3600 * 1000L)

        // First check the app's own call list.
        var alreadyCalled = false
        var latestCallDate = 0L
        try {
            // The DAO gets both the cleaned number and its last ten digits to match against.
            alreadyCalled = db.callLogDao().hasRecentOutgoingCall(cleanPhone, last10, cutoffTime)
            if (alreadyCalled) latestCallDate = System.currentTimeMillis()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The saved call list could not be read: ${e.message}")
        }

        // Otherwise look for an outgoing call in the phone's own call history.
        if (!alreadyCalled) {
            try {
                // The query keeps only outgoing calls at or after the cutoff, newest first, so the
                // first match is the latest call.
                val cursor = context.contentResolver.query(
                    android.provider.CallLog.Calls.CONTENT_URI,
                    arrayOf(
                        android.provider.CallLog.Calls.NUMBER,
                        android.provider.CallLog.Calls.TYPE,
                        android.provider.CallLog.Calls.DATE,
                        android.provider.CallLog.Calls.DURATION
                    ),
                    "${android.provider.CallLog.Calls.TYPE} = ? AND ${android.provider.CallLog.Calls.DATE} >= ?",
                    arrayOf(android.provider.CallLog.Calls.OUTGOING_TYPE.toString(), cutoffTime.toString()),
                    "${android.provider.CallLog.Calls.DATE} DESC"
                )
                cursor?.use {
                    val numberIndex = it.getColumnIndex(android.provider.CallLog.Calls.NUMBER)
                    val dateIndex = it.getColumnIndex(android.provider.CallLog.Calls.DATE)
                    while (it.moveToNext()) {
                        // If the NUMBER column is missing, an empty string is compared instead.
                        val callNumber = if (numberIndex >= 0) it.getString(numberIndex) else ""
                        // Matching uses PhoneNumberNormalizer on the raw stored number and the
                        // alarm's raw number, not on the cleaned forms.
                        if (callNumber != null && PhoneNumberNormalizer.isSameNumber(callNumber, alarm.targetPhone)) {
                            alreadyCalled = true
                            if (dateIndex >= 0) latestCallDate = it.getLong(dateIndex)
                            // Rows are sorted newest first, so the first match already has the
                            // latest date.
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed read, such as a SecurityException when call-log permission is not
                // granted, is logged and the alarm counts as not yet called.
                SafeLog.w(TAG, "The phone's call history could not be read: ${e.message}")
            }
        }

        // The Long is 0 when no call was found or no date could be read.
        return alreadyCalled to latestCallDate
    }

    /**
     * Records that the alarm did go off, and works out whether, and when, it
     * is allowed to ring again.
     */
    private suspend fun rememberTrigger(context: Context, scope: CoroutineScope, alarmId: Long) {
        // All failures are logged and swallowed, so a bad write never undoes a ring that already
        // happened.
        try {
            val db = WhoCallerDatabase.getDatabase(context, scope)
            // The date is formatted in the default timezone; Locale.US keeps the digits plain
            // ASCII.
            db.callAlarmDao().updateLastTriggered(
                alarmId,
                java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
            )

            // Whether the alarm was switched off is read now, not from the
            // copy the receiver got hold of. The next ring time is worked out
            // from the latest saved settings.
            val fresh = db.callAlarmDao().getAlarmById(alarmId) ?: return
            // An alarm switched off while it was ringing is left as it is, neither disabled again
            // nor rescheduled.
            if (!fresh.isEnabled) return

            // The policy decides by repeat type: an alarm that should not repeat is switched off,
            // a repeating one gets its next time, and a type matching neither is left alone.
            if (AlarmTriggerPolicy.shouldDisableAfterTrigger(fresh.repeatType)) {
                db.callAlarmDao().setAlarmEnabled(alarmId, false)
            } else if (AlarmTriggerPolicy.shouldRescheduleAfterTrigger(fresh.repeatType)) {
                CallAlarmScheduler.scheduleAlarm(context, fresh)
            }
        } catch (e: Exception) {
            SafeLog.e(TAG, "The alarm could not be set again for its next time: ${e.message}")
        }
    }

    /**
     * Builds an alarm from the intent extras, with a default for each one that is missing; hour
     * and minute are 0 and isEnabled is true.
     */
    private fun alarmFromIntent(intent: Intent): CallAlarmEntity =
        CallAlarmEntity(
            id = intent.getLongExtra("alarm_id", 0L),
            title = intent.getStringExtra("alarm_title") ?: "Alarm",
            contactName = intent.getStringExtra("contact_name") ?: "",
            targetPhone = intent.getStringExtra("target_phone") ?: "",
            hour = 0,
            minute = 0,
            repeatType = intent.getStringExtra("repeat_type") ?: "DAILY",
            lookbackHours = intent.getIntExtra("lookback_hours", 12),
            isEnabled = true,
            alarmType = intent.getStringExtra("alarm_type") ?: "CALL",
            actionType = intent.getStringExtra("action_type") ?: "PRAYING",
            targetDurationSec = intent.getIntExtra("target_duration_sec", 15),
            failsafeEnabled = intent.getBooleanExtra("failsafe_enabled", true),
            referenceVideoPath = intent.getStringExtra("reference_video_path") ?: "",
            referenceMotionSignature = intent.getStringExtra("reference_motion_signature") ?: "",
            targetType = intent.getStringExtra("target_type") ?: "SELF",
            targetRecipientName = intent.getStringExtra("target_recipient_name") ?: "",
            taskNotes = intent.getStringExtra("task_notes") ?: "",
            priority = intent.getStringExtra("priority") ?: "NORMAL"
        )
}
