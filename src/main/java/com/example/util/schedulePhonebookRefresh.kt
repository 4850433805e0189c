/*
 * Waits out the given delay, then clears the scheduled flag so a later early request can schedule
 * again, and then refreshes.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.delay

suspend fun FastCacheManager.schedulePhonebookRefresh(
    waitMillis: Long,
    context: Context,
) {
    if (waitMillis > 0L) delay(waitMillis)
    synchronized(phonebookRefreshLock) { phonebookRefreshScheduled = false }
    refreshPhonebookInBackground(context)
}
