/*
 * Re-reads the phone book in a loop while more refreshes are requested, then rebuilds the cached
 * contact list. All refresh flags are read and changed under phonebookRefreshLock, and the running
 * flag is cleared in finally even if the loop throws.
 */
package com.example.util

import android.content.Context

/**
 * Re-reads the phone book until no further refresh is pending. A refresh that
 * is asked for too early is scheduled for when the gate allows it again.
 */
suspend fun FastCacheManager.refreshPhonebookInBackground(context: Context) {
    val appContext = context.applicationContext
    try {
        while (true) {
            try {
                prewarmPhonebook(appContext)
            } catch (e: Exception) {
                SafeLog.e("FastCacheManager", "The phone book could not be read again", e)
            }
            var reRead = false
            var scheduleWaitMs = 0L
            synchronized(phonebookRefreshLock) {
                // Reading and clearing the pending flag together turns any number of requests into
                // one more pass; a request that arrives during that read is seen on the next pass.
                reRead = phonebookRefreshPending
                phonebookRefreshPending = false
                if (reRead) {
                    val waitMs = phonebookRefreshGate.millisUntilAllowed()
                    if (waitMs > 0L) {
                        reRead = false
                        // The scheduled flag keeps several early requests to a single delayed
                        // refresh.
                        if (!phonebookRefreshScheduled) {
                            phonebookRefreshScheduled = true
                            scheduleWaitMs = waitMs
                        }
                    } else {
                        reRead = phonebookRefreshGate.tryAcquire(appIsVisible)
                    }
                }
            }
            if (scheduleWaitMs > 0L) schedulePhonebookRefresh(scheduleWaitMs, appContext)
            if (!reRead) break
        }
        try {
            getAllContactsCached()
        } catch (e: Exception) {
            SafeLog.e("FastCacheManager", "The list of contacts could not be prepared", e)
        }
    } finally {
        synchronized(phonebookRefreshLock) { phonebookRefreshRunning = false }
    }
}
