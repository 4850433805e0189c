/*
 * Declares the Preferences DataStore that persists queued changes, plus a helper that reads the
 * first value of any flow and turns a read failure into null, while still letting cancellation
 * through.
 */
package com.example.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.example.util.SafeLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Preferences DataStore that holds the queued changes still waiting to be pushed. */
internal val Context.pendingWorkDataStore: DataStore<Preferences> by preferencesDataStore(name = "who_caller_pending_work")

/** Reads a local DataStore flow without letting a corrupt/missing record abort the whole sync. */
internal suspend fun <T> Flow<T>.firstOrNullSafe(): T? = try {
    first()
} catch (cancellation: CancellationException) {
    // Rethrown so that a cancelled coroutine stops rather than being treated as an unreadable
    // store.
    throw cancellation
} catch (t: Exception) {
    SafeLog.w("LocalFirstSyncQueue", "The waiting changes could not be read", t)
    // Null lets the caller carry on without the stored record.
    null
}
