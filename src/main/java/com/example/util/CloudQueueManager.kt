/*
 * Runs cloud calls one at a time, in the order they were queued, on a background scope, so a
 * burst of state changes reaches the master in the order it happened. A failing call is logged
 * under its key and the queue goes on with the next.
 */
package com.example.util

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object CloudQueueManager {
    private const val TAG = "CloudQueueManager"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** Held by the call that is running; the others wait for it in queue order. */
    private val turn = Mutex()

    /** Queues [operation] under [key] (a name for the logs) and returns its job. */
    fun queueOperation(key: String, operation: suspend () -> Unit): Job = scope.launch {
        turn.withLock {
            try {
                operation()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SafeLog.w(TAG, "The queued cloud call $key did not finish: ${e.message}")
            }
        }
    }
}
