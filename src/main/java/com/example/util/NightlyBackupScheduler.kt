/*
 * Arms a wake-up alarm that broadcasts to NightlyBackupReceiver at the next 2:00 AM local time,
 * and stores that time in encrypted preferences. scheduleNightlyBackup uses an exact alarm when
 * allowed and an inexact one otherwise. Any exception sends it to scheduleGentleNightlyBackup,
 * which only ever uses the inexact call. Both paths build the same PendingIntent, with the same
 * request code, receiver, action and flags, so scheduling again replaces the pending alarm instead
 * of adding a second one. The time is stored asynchronously, so getNextScheduledRunAt can briefly
 * return the previous value or 0.
 */
package com.example.util

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.example.receiver.NightlyBackupReceiver
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Schedules the silent encrypted cloud backup for 2:00 AM local time.
 */
object NightlyBackupScheduler {

    private const val TAG = "NightlyBackupScheduler"
    /**
     * Both scheduling paths share this request code, so with the receiver and action it names one
     * PendingIntent and a new schedule overwrites the old alarm.
     */
    private const val REQUEST_CODE = 4202
    private const val PREFS = "whocaller_cloud_backup_sync"
    private const val ACTION_NIGHTLY_CLOUD_BACKUP = "com.whocaller.action.NIGHTLY_CLOUD_BACKUP"
    /**
     * Holds the trigger time in epoch milliseconds; it is read back as 0 when absent.
     */
    private const val KEY_NEXT_RUN_AT = "next_nightly_backup_at"

    // Background scope for writing the next-run time off the calling thread.
    private val writeScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )

    /**
     * The runtime permission check below and the SecurityException catch stand behind this lint
     * suppression.
     */
    @SuppressLint("ScheduleExactAlarm")
    fun scheduleNightlyBackup(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, NightlyBackupReceiver::class.java).apply {
                action = ACTION_NIGHTLY_CLOUD_BACKUP
            }
            // Apps targeting API 31 and above must give a mutability flag, and FLAG_UPDATE_CURRENT
            // reuses the existing token rather than creating another.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val now = System.currentTimeMillis()
            val target = Calendar.getInstance().apply {
                timeInMillis = now
                set(Calendar.HOUR_OF_DAY, 2)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // A call at 01:30 gives 02:00 today, while a call at exactly 02:00:00.000 or at 03:15
            // gives 02:00 tomorrow, because equality counts as already passed; adding DAY_OF_YEAR
            // rolls over the end of the year.
            if (target.timeInMillis <= now) {
                target.add(Calendar.DAY_OF_YEAR, 1)
            }

            val triggerAt = target.timeInMillis
            // Exact alarms only when permitted; otherwise the inexact, idle-safe variant.
            if (canScheduleExactAlarms(alarmManager)) {
                // Fires at triggerAt even while the device dozes.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
            } else {
                // The system may defer this alarm, so the backup can run somewhat after 2:00 AM.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
            }

            // Reached only after an alarm call returned, so the stored time belongs to an armed
            // alarm.
            rememberNextRun(context, triggerAt)
            SafeLog.i(TAG, "Scheduled next 2:00 AM nightly backup for: ${java.util.Date(triggerAt)}")
        } catch (e: SecurityException) {
            SafeLog.w(TAG, "Exact alarm refused; arming the gentle nightly alarm instead")
            // The exact call can throw here if the permission is withdrawn between the check and
            // the call, so the inexact path is tried instead.
            scheduleGentleNightlyBackup(context)
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to schedule nightly cloud backup", e)
            // Any other failure also falls back; if the fallback fails too, no alarm is armed and
            // the failure is only logged.
            scheduleGentleNightlyBackup(context)
        }
    }

    /**
     * Fallback schedule that never requests an exact alarm: arms the next 2:00 AM
     * with setAndAllowWhileIdle.
     */
    private fun scheduleGentleNightlyBackup(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, NightlyBackupReceiver::class.java).apply {
                action = ACTION_NIGHTLY_CLOUD_BACKUP
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Follows the same rule as the inline calculation above: equal to or past 2:00 today
            // means tomorrow.
            val triggerAt = nextTwoAm()
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            rememberNextRun(context, triggerAt)
            SafeLog.i(TAG, "Nightly backup armed for: ${java.util.Date(triggerAt)}")
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to arm the gentle nightly backup alarm", e)
        }
    }

    /**
     * Whether this build is allowed to schedule exact alarms. Below API 31 it
     * always is; a failing check counts as not allowed.
     */
    private fun canScheduleExactAlarms(alarmManager: AlarmManager): Boolean {
        // Before Android 12, exact alarms need no special permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return try {
            alarmManager.canScheduleExactAlarms()
        } catch (e: Exception) {
            false
        }
    }

    private fun nextTwoAm(): Long {
        val now = System.currentTimeMillis()
        val target = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 2)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (target.timeInMillis <= now) {
            target.add(Calendar.DAY_OF_YEAR, 1)
        }
        return target.timeInMillis
    }

    // Stores the next trigger time in the encrypted prefs on a background coroutine.
    private fun rememberNextRun(context: Context, triggerAtMillis: Long) {
        val appContext = context.applicationContext
        // The write is fire-and-forget on IO, and SupervisorJob keeps one failed write from
        // cancelling the scope for later ones.
        writeScope.launch {
            try {
                val prefs = SecurePreferencesVault.getEncryptedPrefs(appContext, PREFS)
                prefs.edit()
                    .putLong(KEY_NEXT_RUN_AT, triggerAtMillis)
                    .apply()
            } catch (e: Exception) {
                SafeLog.w(TAG, "Could not remember when the nightly backup is next due")
            }
        }
    }

    /**
     * Returns 0 both when nothing is stored and when the preferences can't be opened, so callers
     * can't tell the two apart.
     */
    fun getNextScheduledRunAt(context: Context): Long {
        return try {
            SecurePreferencesVault.getEncryptedPrefs(context.applicationContext, PREFS)
                .getLong(KEY_NEXT_RUN_AT, 0L)
        } catch (e: Exception) {
            0L
        }
    }
}
