/*
 * Turns a stored call alarm into an AlarmManager alarm that broadcasts to CallAlarmReceiver, and
 * removes it again. scheduleAlarm builds a broadcast PendingIntent keyed by the alarm id and asks
 * AlarmTriggerPolicy for the trigger time. It then uses planFor to choose between an alarm-clock
 * alarm and an inexact one that may still fire while the phone idles. When exact alarms are
 * refused and an Activity sits behind the context, it also opens the system page for granting
 * them, but it sets the inexact alarm in the same call either way. cancelAlarm rebuilds a matching
 * PendingIntent, and rescheduleAllAlarms replays every active alarm from the database.
 */
package com.example.util

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.receiver.CallAlarmReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Schedules incoming timed-call alarms using AlarmManager.
 * Triggers CallAlarmReceiver via PendingIntent.
 */
object CallAlarmScheduler {
    private const val TAG = "CallAlarmScheduler"

    /**
     * How this phone plans to ring a timed call at exactly the set time.
     *
     * Android 12 lets a phone refuse exact alarms unless the person lets the
     * app set them. Until then the alarm is still set — just not exactly.
     */
    enum class ExactAlarmPlan {
        /** Pin the ring to the exact minute. */
        SCHEDULE_EXACTLY,

        /** Set a gentle alarm the system may land a little later. */
        ASK_THE_PERSON,
    }

    fun scheduleAlarm(context: Context, alarm: CallAlarmEntity) {
        // A disabled alarm is cancelled rather than skipped, so rescheduling a switched-off alarm
        // also removes any alarm already set for its id.
        if (!alarm.isEnabled) {
            cancelAlarm(context, alarm.id)
            return
        }

        // The safe cast gives null instead of throwing, and the method then ends with nothing set.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmManager == null) {
            SafeLog.w(TAG, "This phone has no alarm service, so the alarm could not be set.")
            return
        }

        // The request code is the id's low 32 bits via toInt, and cancelAlarm uses the same
        // conversion. FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent for that
        // id, and AlarmManager replaces an alarm set with a matching one, so rescheduling never
        // stacks two alarms.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            alarm.id.toInt(),
            alarmIntent(context, alarm),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The result is passed to RTC_WAKEUP alarms, so it is wall-clock milliseconds since the
        // epoch.
        val triggerAt = AlarmTriggerPolicy.nextTriggerAtMillis(
            System.currentTimeMillis(),
            alarm.hour,
            alarm.minute,
            alarm.repeatType
        )

        try {
            // Below API 31, or with permission granted, the alarm is exact. Otherwise settings may
            // be opened and an inexact alarm is set straight away.
            when (planFor(Build.VERSION.SDK_INT, canScheduleExactAlarms(alarmManager))) {
                ExactAlarmPlan.SCHEDULE_EXACTLY -> setExactAlarm(alarmManager, pendingIntent, triggerAt)
                ExactAlarmPlan.ASK_THE_PERSON -> {
                    // The settings page is only opened from a screen the person can see.
                    val activity = context.screenInFront()
                    if (activity != null) {
                        if (!openExactAlarmSettings(activity)) {
                            SafeLog.w(TAG, "This phone did not open the screen where the alarm switch lives")
                        }
                    } else {
                        SafeLog.w(TAG, "The app is not on the screen, so the alarm switch was left alone")
                    }
                    // Set whether or not settings opened, so a refused permission still leaves an
                    // alarm in place.
                    setGentleAlarm(alarmManager, pendingIntent, triggerAt)
                }
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so a loop such as rescheduleAllAlarms carries on
            // with the next alarm.
            SafeLog.e(TAG, "The alarm could not be set on this phone: ${e.message}")
        }
    }

    /**
     * Which way a timed call should ring, for a given phone.
     *
     * Pure: it takes the SDK level and the permission answer as plain values.
     */
    fun planFor(sdkInt: Int, canScheduleExactAlarms: Boolean): ExactAlarmPlan =
        when {
            // Example: sdkInt 30 gives SCHEDULE_EXACTLY whatever the flag says; sdkInt 31 gives
            // ASK_THE_PERSON with false and SCHEDULE_EXACTLY with true.
            sdkInt < Build.VERSION_CODES.S -> ExactAlarmPlan.SCHEDULE_EXACTLY
            canScheduleExactAlarms -> ExactAlarmPlan.SCHEDULE_EXACTLY
            else -> ExactAlarmPlan.ASK_THE_PERSON
        }

    /** On Android 12 and newer a phone can refuse exact alarms until asked. */
    private fun canScheduleExactAlarms(alarmManager: AlarmManager): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Before Android 12 exact alarms were always allowed.
            true
        } else {
            try {
                // Only reached at API 31 or above, where this method exists.
                alarmManager.canScheduleExactAlarms()
            } catch (e: Exception) {
                // Some devices refuse to even answer. Assume the gentle way.
                SafeLog.w(TAG, "The phone would not say whether exact alarms are allowed")
                false
            }
        }

    /**
     * Rings at the exact minute.
     *
     * setAlarmClock fires at the exact minute and lets the phone wake itself in
     * Doze. It also shows in the system alarm indicator.
     */
    private fun setExactAlarm(
        alarmManager: AlarmManager,
        pendingIntent: PendingIntent,
        triggerAt: Long,
    ) {
        try {
            // The broadcast PendingIntent is only the operation that fires; the alarm clock has no
            // show intent. If setAlarmClock throws, for instance a SecurityException when
            // exact alarms are not allowed, setGentleAlarm takes over.
            val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerAt, null)
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
        } catch (e: Exception) {
            // Keep the alarm working with the gentler form.
            SafeLog.w(TAG, "The exact alarm was refused, so the gentler one was used: ${e.message}")
            setGentleAlarm(alarmManager, pendingIntent, triggerAt)
        }
    }

    /**
     * Opens the Android 12 page where exact alarms are allowed or refused.
     *
     * Android 12 only. The page is opened for this app's own package.
     */
    fun openExactAlarmSettings(context: Context): Boolean {
        // Below API 31 the settings action does not exist, so nothing is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val packageName = context.packageName
        return try {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                data = Uri.parse("package:$packageName")
                // Only add FLAG_ACTIVITY_NEW_TASK when there is no activity and a
                // new task is therefore required. When an activity is available
                // the settings page opens inside our own task.
                if (context.screenInFront() == null) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            // Any Throwable, including ActivityNotFoundException on a phone without this page, is
            // logged and turned into false.
            context.startActivity(intent)
            true
        } catch (failure: Throwable) {
            SafeLog.w(TAG, "This phone did not open the screen where the alarm switch lives", failure)
            false
        }
    }

    /**
     * Sets an alarm the system may land a little later.
     *
     * A late call alarm is better than a missing one.
     */
    private fun setGentleAlarm(
        alarmManager: AlarmManager,
        pendingIntent: PendingIntent,
        triggerAt: Long,
    ) {
        // Must reach the phone's sleep, or a timed call off screen never rings.
        try {
            // setAndAllowWhileIdle may fire during Doze but is inexact. If it throws, plain set is
            // tried, which may wait until the phone leaves idle. A failure there is only logged.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        } catch (e: Exception) {
            // A phone may also refuse that. A late call beats none.
            SafeLog.w(TAG, "The gentle alarm was refused too, so the plain one was used: ${e.message}")
            try {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            } catch (again: Exception) {
                SafeLog.e(TAG, "The alarm could not be set on this phone: ${again.message}")
            }
        }
    }

    /**
     * The screen the person is actually looking at, when there is one.
     *
     * Unwraps ContextWrapper layers until an Activity is found.
     */
    private fun Context.screenInFront(): Activity? {
        var current: Context? = this
        // Activity is itself a ContextWrapper, so the check runs inside the loop. An application
        // context unwraps to a base that is no wrapper, and the result is null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            val inner = current.baseContext
            // A wrapper whose base is itself would loop forever, so the search ends here.
            if (inner === current) return null
            current = inner
        }
        return null
    }

    fun cancelAlarm(context: Context, alarmId: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Extras are left off because PendingIntent matching ignores them. The action, package,
        // component and request code must equal those from alarmIntent for cancel to find the
        // alarm.
        val intent = Intent(context, CallAlarmReceiver::class.java).apply {
            action = "com.example.ACTION_TRIGGER_CALL_ALARM"
            `package` = context.packageName
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            alarmId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            // When no matching alarm was set, cancel has no effect.
            alarmManager.cancel(pendingIntent)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm could not be taken off this phone: ${e.message}")
        }
    }

    private fun alarmIntent(context: Context, alarm: CallAlarmEntity): Intent {
        // Action and package must stay in step with cancelAlarm. Each extra key is the string the
        // receiver side must use to read that value back.
        return Intent(context, CallAlarmReceiver::class.java).apply {
            action = "com.example.ACTION_TRIGGER_CALL_ALARM"
            `package` = context.packageName
            putExtra("alarm_id", alarm.id)
            putExtra("alarm_title", alarm.title)
            putExtra("contact_name", alarm.contactName)
            putExtra("target_phone", alarm.targetPhone)
            putExtra("lookback_hours", alarm.lookbackHours)
            putExtra("repeat_type", alarm.repeatType)
            putExtra("alarm_type", alarm.alarmType)
            putExtra("target_type", alarm.targetType)
            putExtra("target_recipient_name", alarm.targetRecipientName)
            putExtra("task_notes", alarm.taskNotes)
            putExtra("priority", alarm.priority)
            putExtra("action_type", alarm.actionType)
            putExtra("target_duration_sec", alarm.targetDurationSec)
            putExtra("failsafe_enabled", alarm.failsafeEnabled)
            putExtra("reference_video_path", alarm.referenceVideoPath)
            putExtra("reference_motion_signature", alarm.referenceMotionSignature)
        }
    }

    fun rescheduleAllAlarms(context: Context) {
        // Returns at once. The loop runs on the IO dispatcher in a scope created for this call,
        // and that scope is also handed to getDatabase.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                val db = WhoCallerDatabase.getDatabase(context, scope)
                val dao = db.callAlarmDao()
                val alarms = dao.getActiveAlarms()
                // scheduleAlarm catches its own failures, so one bad alarm does not stop the rest.
                // The outer catch covers opening the database and running the query.
                alarms.forEach { alarm ->
                    scheduleAlarm(context, alarm)
                }
            } catch (e: Exception) {
                SafeLog.e(TAG, "The alarms could not be set again on this phone: ${e.message}")
            }
        }
    }
}
