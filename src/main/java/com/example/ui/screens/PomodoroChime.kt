/*
 * Signals the end of a Pomodoro stretch with an alarm sound that stops itself, then a critical
 * notification. The notification's title and message come from PomodoroEngine. Each cue has its
 * own try/catch, so a failure is only logged and never reaches the caller.
 */
package com.example.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.example.ui.components.PopupImportance
import com.example.util.AlarmSoundPlayer
import com.example.util.NotificationHelper
import com.example.util.PomodoroEngine
import com.example.util.SafeLog

    /**
     * The two cues that say a stretch has ended: a sound and a notice.
     *
     * Both are best-effort: a failure in one is logged and never stops the other.
     */
    internal object PomodoroChime {

        private const val TAG = "WhoCallerPomodoro"

        /**
         * Passed as the alert type, so every notice about the end of a stretch carries this key.
         */
        private const val NOTICE_KEY = "pomodoro_phase_end"

        /**
         * How long the chime rings before it is stopped.
         */
        private const val CHIME_MILLIS = 12_000L

        /**
         * Bound to the main looper, so the delayed stop runs on the main thread whichever thread
         * calls announce.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Announces the end of a stretch.
         */
        fun announce(context: Context, end: PomodoroEngine.PhaseEnd, nowMillis: Long) {
            // The sound goes first. Because playTheChime catches its own exceptions, the notice
            // below is always attempted.
            playTheChime(context)
            showTheNotice(context, end, nowMillis)
        }

        /**
         * Starts the alarm sound and stops it again after [CHIME_MILLIS].
         */
        private fun playTheChime(context: Context) {
            try {
                AlarmSoundPlayer.start(context)
                // The stop is posted rather than awaited, so announce returns at once while the
                // sound keeps playing for 12 seconds.
                handler.postDelayed({ AlarmSoundPlayer.stop() }, CHIME_MILLIS)
            } catch (e: Exception) {
                // The notice is still shown after this.
                SafeLog.w(TAG, "The chime for the end of a stretch could not be played: ${e.message}")
            }
        }

        private fun showTheNotice(
            context: Context,
            end: PomodoroEngine.PhaseEnd,
            nowMillis: Long
        ) {
            // nowMillis is handed to endMessage, so the text uses the caller's clock reading
            // rather than a new one.
            try {
                NotificationHelper.showConfirmationNotification(
                    context = context,
                    message = PomodoroEngine.endMessage(end, nowMillis),
                    title = PomodoroEngine.endTitle(end),
                    key = NOTICE_KEY,
                    importance = PopupImportance.CRITICAL
                )
            } catch (e: Exception) {
                SafeLog.w(TAG, "The notice about the end of a stretch could not be shown: ${e.message}")
            }
        }
    }
