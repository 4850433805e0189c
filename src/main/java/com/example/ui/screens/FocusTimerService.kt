/*
 * Keeps a running Pomodoro stretch timed after the Focus timer screen has left. The screen hands
 * its saved state to reconcile as it leaves: a running timer starts this service, anything else
 * stops it. While it runs, the service waits for the stored deadline, settles a session restored
 * from PomodoroTimerStore, sounds PomodoroChime for each stretch that ended, writes the state back,
 * and stops itself once the timer is no longer running.
 */
package com.example.ui.screens

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.example.util.PomodoroEngine
import com.example.util.SafeLog

/** Background timer for the Pomodoro cycle while its screen is not shown. */
class FocusTimerService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val tick = Runnable { settleAndReschedule() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        settleAndReschedule()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    /**
     * Reads the stored timer, announces a stretch that has ended, and waits for the next deadline;
     * stops the service when nothing is running any more.
     */
    private fun settleAndReschedule() {
        handler.removeCallbacks(tick)
        val saved = PomodoroTimerStore.read(this)
        if (saved == null || saved.state != PomodoroEngine.State.RUNNING) {
            stopSelf()
            return
        }
        val session = PomodoroEngine.Session(clock = { System.currentTimeMillis() })
        session.restore(saved)
        val now = System.currentTimeMillis()
        session.consumePhaseEnd()?.let { PomodoroChime.announce(this, it, now) }
        val settled = session.saveState()
        PomodoroTimerStore.write(this, settled)
        if (settled.state == PomodoroEngine.State.RUNNING) {
            handler.postDelayed(tick, (settled.phaseEndsAtMillis - now).coerceAtLeast(0L))
        } else {
            stopSelf()
        }
    }

    companion object {
        private const val TAG = "FocusTimerService"

        /**
         * Brings the service in line with [saved] at [nowMillis]: a running stretch whose deadline
         * is still ahead keeps being timed here; otherwise the service is stopped.
         */
        fun reconcile(context: Context, saved: PomodoroEngine.SavedState, nowMillis: Long) {
            val intent = Intent(context, FocusTimerService::class.java)
            try {
                if (saved.state == PomodoroEngine.State.RUNNING && saved.phaseEndsAtMillis > nowMillis) {
                    context.startService(intent)
                } else {
                    context.stopService(intent)
                }
            } catch (e: IllegalStateException) {
                // Starting a service is refused while the app is in the background.
                SafeLog.w(TAG, "The focus timer could not be handed to the service: ${e.message}")
            }
        }
    }
}
