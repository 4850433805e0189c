/*
 * Shows a full-screen alarm over the lock screen, picks a ringing screen from the intent's alarm
 * type, and keeps a sound playing until the user answers, snoozes or dismisses it, or a 10-minute
 * timer silences it. Intent extras are parsed into an AlarmDetails snapshot held in Compose state,
 * so the content recomposes when onNewIntent replaces it. startAlarmSound and stopAlarmSound share
 * autoTimeoutJob, and every exit path calls stopAlarmSound before finish. Snoozes re-arm
 * CallAlarmReceiver through AlarmManager, and family health answers are saved locally and, for a
 * child session, reported to the parental sync service.
 */
package com.example

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.data.api.ParentalSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ParentalRole
import com.example.data.repository.ParentalPreferencesRepository
import com.example.receiver.CallAlarmReceiver
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.theme.MyApplicationTheme
import com.example.util.AlarmSoundPlayer
import com.example.util.AppSecurityGuard
import com.example.util.SafeLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CallAlarmActivity : ComponentActivity() {
    /**
     * Holds the pending auto-silence coroutine; startAlarmSound replaces it and stopAlarmSound
     * cancels and clears it, so at most one timeout is pending at a time.
     */
    private var autoTimeoutJob: Job? = null
    /**
     * Backed by mutableStateOf so composables that read it recompose when it is reassigned;
     * starting from an empty Intent gives every field its default until onCreate parses the real
     * intent.
     */
    private var alarmDetails by mutableStateOf(AlarmDetails.from(Intent()))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older versions rely on
        // the window flags added below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        AppSecurityGuard.enforceScreenSecurity(window)

        // Only below API 26 is FLAG_DISMISS_KEYGUARD added; both branches keep the screen on and
        // show the window over the lock screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        val rawIntent = intent
        // Parsed before the back callback, the sound and the content are set up, because all of
        // them read alarmDetails.
        alarmDetails = AlarmDetails.from(rawIntent)

        // Registered as enabled, so back never falls through to the default handler: a
        // VIDEO_ACTION alarm only shows a reminder, and every other type stops the sound and
        // closes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val details = alarmDetails
                if (details.alarmType == "VIDEO_ACTION") {
                    TronConsoleNotifier.notify(
                        this@CallAlarmActivity,
                        "Action verification required! Complete ${details.actionType} motion or use failsafe."
                    )
                } else {
                    stopAlarmSound()
                    finish()
                }
            }
        })

        // Must run after alarmDetails is set, since startAlarmSound asks isMemeAlarm which sound
        // to play.
        startAlarmSound()

        // Each branch renders from the details snapshot, while the callbacks read the alarmDetails
        // property when they run, so they use whatever intent was delivered last.
        setContent {
            MyApplicationTheme {
                val details = alarmDetails
                // The answer is stored under a key built from alarmId, for example alarmId 7 gives
                // "status_7" in family_health_alarms_status, and is then reported using the
                // separate familyAlarmId extra.
                if (details.alarmType == "FAMILY_HEALTH") {
                    FamilyHealthAlarmRingingScreen(
                        medicineId = details.alarmId,
                        medicineName = details.alarmTitle,
                        memberName = details.targetRecipientName,
                        notes = details.taskNotes,
                        actionType = details.actionType,
                        onTakeCapsule = { answer ->
                            stopAlarmSound()
                            val timestamp = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date())

                            val msg = if (answer) "✅ Confirmed: Taken at $timestamp" else "❌ Skipped at $timestamp"
                            val prefs = getSharedPreferences("family_health_alarms_status", Context.MODE_PRIVATE)
                            prefs.edit().putString("status_${alarmDetails.alarmId}", msg).apply()

                            TronConsoleNotifier.notify(this@CallAlarmActivity, if (answer) "✅ Activity confirmed! Care logged." else "Reminder dismissed.")
                            reportFamilyAlarmAnswer(alarmDetails.familyAlarmId, answer)
                            finish()
                        }
                    )
                } else if (details.alarmType == "MEME_VIDEO" || details.alarmType == "MEME") {
                    // Matches both MEME_VIDEO and MEME, the same pair that isMemeAlarm uses to
                    // pick the sound.
                    MemeAlarmScreen(
                        alarmTitle = details.alarmTitle,
                        videoReelPath = details.referenceVideoPath,
                        onDismiss = {
                            stopAlarmSound()
                            TronConsoleNotifier.notify(this@CallAlarmActivity, "Good morning! Meme Alarm dismissed. \uD83D\uDE02")
                            finish()
                        },
                        onSnooze = {
                            stopAlarmSound()
                            try {
                                // The safe cast yields null if the service is unavailable, and the
                                // ?. call then skips scheduling without throwing.
                                val amClock = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                                // Only the id, title and video path are carried, and the type is
                                // fixed to MEME_VIDEO, so the re-fired alarm opens the meme screen
                                // with default values for every other field.
                                val ringIntent = Intent(this@CallAlarmActivity, CallAlarmReceiver::class.java).apply {
                                    action = "com.example.ACTION_TRIGGER_CALL_ALARM"
                                    putExtra("alarm_id", alarmDetails.alarmId)
                                    putExtra("alarm_title", alarmDetails.alarmTitle)
                                    putExtra("alarm_type", "MEME_VIDEO")
                                    putExtra("reference_video_path", alarmDetails.referenceVideoPath)
                                }
                                // The request code is 9500 plus the alarm id, for example id 42
                                // gives 9542; with FLAG_UPDATE_CURRENT, snoozing the same alarm
                                // again updates the existing pending broadcast instead of adding a
                                // second one.
                                val ringPending = PendingIntent.getBroadcast(
                                    this@CallAlarmActivity,
                                    (9500L + alarmDetails.alarmId).toInt(),
                                    ringIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                )
                                // 5 × 60 × 1000 = 300,000 ms from now, in wall-clock time as
                                // AlarmClockInfo expects.
                                val snoozeTime = System.currentTimeMillis() + 5 * 60 * 1000L
                                amClock?.setAlarmClock(AlarmManager.AlarmClockInfo(snoozeTime, null), ringPending)
                                TronConsoleNotifier.notify(this@CallAlarmActivity, "Meme Alarm snoozed for 5 minutes \uD83D\uDE34")
                            } catch (e: Exception) {
                                SafeLog.w("CallAlarmActivity", "The reels alarm could not be snoozed: ${e.message}")
                            }
                            finish()
                        }
                    )
                } else if (details.alarmType == "VIDEO_ACTION") {
                    // The alarm ends only through onSuccess or onFailsafe; back presses and volume
                    // keys are intercepted elsewhere in this activity.
                    VideoAlarmScreen(
                        alarmTitle = details.alarmTitle,
                        actionType = details.actionType,
                        targetDurationSec = details.targetDurationSec,
                        failsafeEnabled = details.failsafeEnabled,
                        videoPath = details.referenceVideoPath,
                        referenceSignature = details.referenceMotionSignature,
                        onSuccess = {
                            stopAlarmSound()
                            TronConsoleNotifier.notify(this@CallAlarmActivity, "${alarmDetails.actionType} action verified! Alarm stopped.")
                            finish()
                        },
                        onFailsafe = {
                            stopAlarmSound()
                            TronConsoleNotifier.notify(this@CallAlarmActivity, "Emergency failsafe override accepted.")
                            finish()
                        }
                    )
                } else {
                    // Any type not matched above, including the default "CALL" from
                    // AlarmDetails.from, gets the call screen.
                    CallAlarmScreen(
                        alarmTitle = details.alarmTitle,
                        contactName = details.contactName,
                        targetPhone = details.targetPhone,
                        lookbackHours = details.lookbackHours,
                        onAttendCall = {
                            stopAlarmSound()
                            try {
                                // Keeps only digits and '+', so "+1 (555) 010-2000" becomes
                                // "+15550102000".
                                val cleanPhone = alarmDetails.targetPhone.replace(Regex("[^\\d+]"), "")
                                CallManager.placeOutgoingCall(this@CallAlarmActivity, cleanPhone)
                            } catch (e: Exception) {
                                // If placing the call throws, the dialer opens with the same
                                // cleaned number prefilled; NEW_TASK lets it start as its own
                                // task, and finish still runs afterwards.
                                val cleanPhone = alarmDetails.targetPhone.replace(Regex("[^\\d+]"), "")
                                val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$cleanPhone")).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                startActivity(dialIntent)
                            }
                            finish()
                        },
                        onSnooze = {
                            stopAlarmSound()
                            try {
                                // Unlike the meme snooze, every extra is copied, so the re-fired
                                // alarm rebuilds the same screen type with the same settings.
                                val amClock = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                                val ringIntent = Intent(this@CallAlarmActivity, CallAlarmReceiver::class.java).apply {
                                    action = "com.example.ACTION_TRIGGER_CALL_ALARM"
                                    putExtra("alarm_id", alarmDetails.alarmId)
                                    putExtra("alarm_title", alarmDetails.alarmTitle)
                                    putExtra("contact_name", alarmDetails.contactName)
                                    putExtra("target_phone", alarmDetails.targetPhone)
                                    putExtra("lookback_hours", alarmDetails.lookbackHours)
                                    putExtra("alarm_type", alarmDetails.alarmType)
                                    putExtra("action_type", alarmDetails.actionType)
                                    putExtra("target_duration_sec", alarmDetails.targetDurationSec)
                                    putExtra("failsafe_enabled", alarmDetails.failsafeEnabled)
                                    putExtra("reference_video_path", alarmDetails.referenceVideoPath)
                                    putExtra("reference_motion_signature", alarmDetails.referenceMotionSignature)
                                }
                                // Uses the 9000 base, for example id 42 gives 9042, so it does not
                                // share a request code with the meme snooze of the same id.
                                val ringPending = PendingIntent.getBroadcast(
                                    this@CallAlarmActivity,
                                    (9000L + alarmDetails.alarmId).toInt(),
                                    ringIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                )
                                // 10 × 60 × 1000 = 600,000 ms, twice the meme snooze.
                                val snoozeTime = System.currentTimeMillis() + 10 * 60 * 1000L
                                // Falls back step by step: setAlarmClock first, then
                                // exact-while-idle if that throws, then plain inexact set if that
                                // throws as well.
                                try {
                                    val clockInfo = AlarmManager.AlarmClockInfo(snoozeTime, null)
                                    amClock?.setAlarmClock(clockInfo, ringPending)
                                } catch (exception: Exception) {
                                    amClock?.let { alarmManager ->
                                        try {
                                            alarmManager.setExactAndAllowWhileIdle(
                                                AlarmManager.RTC_WAKEUP,
                                                snoozeTime,
                                                ringPending
                                            )
                                        } catch (_: Exception) {
                                            alarmManager.set(AlarmManager.RTC_WAKEUP, snoozeTime, ringPending)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                SafeLog.w("CallAlarmActivity", "The alarm could not be snoozed: ${e.message}")
                            }
                            finish()
                        },
                        onOpenMessage = {
                            stopAlarmSound()
                            try {
                                val cleanPhone = alarmDetails.targetPhone.replace(Regex("[^\\d+]"), "")
                                // Hands the cleaned number to MainActivity; SINGLE_TOP delivers it
                                // through onNewIntent when MainActivity is already on top instead
                                // of creating another instance.
                                val smsIntent = Intent(this@CallAlarmActivity, MainActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    putExtra("open_sms_phone", cleanPhone)
                                }
                                startActivity(smsIntent)
                            } catch (e: Exception) {
                                SafeLog.w("CallAlarmActivity", "The message could not be opened: ${e.message}")
                            }
                            finish()
                        },
                        onCancelPermanently = {
                            stopAlarmSound()
                            finish()
                        }
                    )
                }
            }
        }
    }

    /**
     * Reapplied on every resume, and ensurePlaying is given the meme flag so the matching sound
     * resumes after the user returns to the screen.
     */
    override fun onResume() {
        super.onResume()
        AppSecurityGuard.enforceScreenSecurity(window)
        AlarmSoundPlayer.ensurePlaying(this@CallAlarmActivity, isMemeAlarm())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new alarm rather than the one that
        // first launched the activity.
        setIntent(intent)
        // Reassigning the state recomposes the screen for the new alarm, and stopping then
        // starting resets the sound type and restarts the 10-minute timer.
        alarmDetails = AlarmDetails.from(intent)
        stopAlarmSound()
        startAlarmSound()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Swallow volume key presses and remind the user how to stop the alarm
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Only ACTION_DOWN presses of the two volume keys are consumed by returning true;
            // key-up events and all other keys go to the default dispatch.
            if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                TronConsoleNotifier.notify(this@CallAlarmActivity, "Complete motion verification or use failsafe to stop alarm")
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including a configuration change, where the recreated instance's
        // onCreate starts the sound again; after each finish path this is a second stopAlarmSound
        // call.
        stopAlarmSound()
    }

    /**
     * The sound starts first, and any earlier timeout is cancelled so only the newest one can
     * fire.
     */
    private fun startAlarmSound() {
        AlarmSoundPlayer.start(this@CallAlarmActivity, isMemeAlarm())
        autoTimeoutJob?.cancel()
        // This scope is not tied to the activity lifecycle, so the isFinishing and isDestroyed
        // check after the delay is what stops it from acting on a closed screen unless
        // stopAlarmSound cancelled it first.
        autoTimeoutJob = CoroutineScope(Dispatchers.Main).launch {
            // 10 × 60 × 1000 = 600,000 ms, the same length as the call snooze.
            delay(10 * 60 * 1000L)
            if (!isFinishing && !isDestroyed) {
                stopAlarmSound()
                TronConsoleNotifier.notify(this@CallAlarmActivity, "Alarm auto-silenced after 10 minutes.")
                finish()
            }
        }
    }

    private fun isMemeAlarm(): Boolean {
        return alarmDetails.alarmType == "MEME_VIDEO" || alarmDetails.alarmType == "MEME"
    }

    private fun reportFamilyAlarmAnswer(familyAlarmId: String, completed: Boolean) {
        // A blank id means the alarm did not come from a family circle, so nothing is sent.
        if (familyAlarmId.isBlank()) return
        // Runs in the database's application scope rather than on the activity, so the report can
        // continue after finish() closes the screen.
        WhoCallerDatabase.applicationScope.launch {
            try {
                val preferences = ParentalPreferencesRepository(applicationContext)
                // first() takes only the current session value and does not keep observing it.
                val session = preferences.parentalSession.first()
                // Only a child session with a group code reports answers; any other session
                // returns without sending anything.
                if (session.groupCode.isBlank() || session.role != ParentalRole.CHILD) return@launch
                // Taken maps to ACKNOWLEDGED and skipped maps to RINGING.
                val state = if (completed) {
                    ParentalSyncService.FamilyAlarmState.ACKNOWLEDGED
                } else {
                    ParentalSyncService.FamilyAlarmState.RINGING
                }
                // A failure returned as a result is logged with only the exception class name;
                // exceptions thrown anywhere in the block are caught and logged the same way
                // below.
                ParentalSyncService.acknowledgeFamilyAlarm(
                    groupCode = session.groupCode,
                    memberPhone = session.memberPhone,
                    alarmId = familyAlarmId,
                    state = state
                )
                    .onFailure { exception ->
                        SafeLog.w(
                            "CallAlarmActivity",
                            "The answer to the family alarm did not reach the circle: ${exception.javaClass.simpleName}"
                        )
                    }
            } catch (exception: Exception) {
                SafeLog.w(
                    "CallAlarmActivity",
                    "The answer to the family alarm could not be sent: ${exception.javaClass.simpleName}"
                )
            }
        }
    }

    private fun stopAlarmSound() {
        // The timer is cancelled before the sound stops, so a timeout cannot fire and call finish
        // after the user has already answered.
        autoTimeoutJob?.cancel()
        autoTimeoutJob = null
        AlarmSoundPlayer.stop()
    }

    /** Immutable snapshot of the alarm extras carried by an intent. */
    private data class AlarmDetails(
        val alarmId: Long,
        val alarmTitle: String,
        val contactName: String,
        val targetPhone: String,
        val lookbackHours: Int,
        val alarmType: String,
        val actionType: String,
        val targetRecipientName: String,
        val taskNotes: String,
        val targetDurationSec: Int,
        val failsafeEnabled: Boolean,
        val referenceVideoPath: String,
        val referenceMotionSignature: String,
        val familyAlarmId: String
    ) {
        companion object {
            /**
             * A missing extra falls back to a default: id 0, title "Alarm", type "CALL", action
             * "PRAYING", 12 lookback hours, 15 seconds, failsafe on, and blank strings elsewhere;
             * targetRecipientName reuses the contact name, so an intent carrying only contact_name
             * "Mum" shows "Mum" on both screens.
             */
            fun from(intent: Intent): AlarmDetails {
                val fallbackName = intent.getStringExtra("contact_name") ?: "Contact"
                return AlarmDetails(
                    alarmId = intent.getLongExtra("alarm_id", 0L),
                    alarmTitle = intent.getStringExtra("alarm_title") ?: "Alarm",
                    contactName = fallbackName,
                    targetPhone = intent.getStringExtra("target_phone") ?: "",
                    lookbackHours = intent.getIntExtra("lookback_hours", 12),
                    alarmType = intent.getStringExtra("alarm_type") ?: "CALL",
                    actionType = intent.getStringExtra("action_type") ?: "PRAYING",
                    targetRecipientName = intent.getStringExtra("target_recipient_name") ?: fallbackName,
                    taskNotes = intent.getStringExtra("task_notes") ?: "",
                    targetDurationSec = intent.getIntExtra("target_duration_sec", 15),
                    failsafeEnabled = intent.getBooleanExtra("failsafe_enabled", true),
                    referenceVideoPath = intent.getStringExtra("reference_video_path") ?: "",
                    referenceMotionSignature = intent.getStringExtra("reference_motion_signature") ?: "",
                    familyAlarmId = intent.getStringExtra("family_alarm_id") ?: ""
                )
            }
        }
    }
}
