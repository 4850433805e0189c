/*
 * Turns the nightly alarm broadcast into two quick steps on a background coroutine: queue the
 * network-bound upload with WorkManager, then arm the alarm for the following night. goAsync keeps
 * the broadcast open until both steps finish or one throws.
 */
package com.example.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.util.NightlyBackupScheduler
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fired by the nightly alarm that [com.example.util.NightlyBackupScheduler] arms. It does no network
 * work itself: it hands the day's upload to [NightlyBackupWork], which WorkManager runs once the
 * device is on a connection, keeping this receiver's `onReceive` return path fast.
 */
class NightlyBackupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        SafeLog.i("NightlyBackupReceiver", "NightlyBackupReceiver received action: ${intent?.action}")

        // goAsync() lets us finish any small follow-up work (re-arming the alarm / enqueueing the
        // upload) off the main thread without blocking onReceive.
        val pendingResult = goAsync()
        // Enqueueing runs before re-arming, so if enqueue throws, scheduleNightlyBackup is skipped
        // and this broadcast leaves no next alarm armed.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val appContext = context.applicationContext
                NightlyBackupWork.enqueue(appContext)
                // Arm the next run now that this one has fired. WorkManager owns the upload itself.
                NightlyBackupScheduler.scheduleNightlyBackup(appContext)
            } catch (e: Exception) {
                SafeLog.e("NightlyBackupReceiver", "Failed to enqueue nightly backup", e)
            } finally {
                // finish() sits in finally so the broadcast is released even after an exception;
                // left pending, the receiver stays open until the system times it out.
                pendingResult.finish()
            }
        }
    }
}
