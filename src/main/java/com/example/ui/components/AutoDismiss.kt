/*
 * Gives a composable a one-shot timed dismiss and a manual dismiss that share a remembered flag
 * and job holder. The effect starts a child timer keyed on enabled and delayMillis. The returned
 * callback sets the flag, cancels that timer and calls the latest onDismiss. The flag is never
 * reset.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tracks the single delayed auto-dismiss job for one signal component, so the
 * returned dismiss callback can cancel it directly.
 */
private class WaitingDismiss {
    var job: Job? = null
}

/**
 * Drives a signal's auto-dismiss timer.
 *
 *  - Whenever [enabled] or [delayMillis] changes: if [enabled], a [Job] waits
 *    [delayMillis] and then fires the latest [onDismiss], unless a dismiss
 *    already happened.
 *  - The returned callback is the user's dismiss: it marks the dismiss as
 *    done, cancels the pending job and fires [onDismiss].
 */
@Composable
fun rememberAutoDismissSignal(
    enabled: Boolean = true,
    delayMillis: Long = 2000L,
    onDismiss: () -> Unit
): () -> Unit {
    // Reading through this state lets both the timer and the remembered callback call the newest
    // onDismiss without restarting the effect.
    val latestOnDismiss = rememberUpdatedState(onDismiss)
    val hasDismissed = remember { mutableStateOf(false) }
    // Plain holder so the user-initiated dismiss can cancel the job directly.
    val dismiss = remember { WaitingDismiss() }
    // Start the clock whenever enabled or the delay changes.
    LaunchedEffect(enabled, delayMillis) {
        // When the keys change, the previous effect coroutine and its child timer are cancelled,
        // so the else branch only drops the stale reference.
        if (enabled) {
            // Launch in the effect's own scope so it follows the component's
            // composition lifetime rather than leaking after disposal.
            dismiss.job = launch {
                delay(delayMillis)
                // Example with delayMillis 2000: a tap at 1500 ms sets this flag and cancels the
                // job, so only the tap's onDismiss runs.
                if (!hasDismissed.value) {
                    hasDismissed.value = true
                    latestOnDismiss.value()
                }
            }
        } else {
            // Disabled — forget any pending job.
            dismiss.job = null
        }
    }
    // A keyless remember returns the same lambda on every recomposition. That lambda does not
    // check hasDismissed, so each call invokes onDismiss.
    return remember {
        {
            // User-initiated dismiss: mark the dismiss done so an in-flight
            // timer can't also fire, cancel the timer, then hand off to the real dismiss.
            hasDismissed.value = true
            dismiss.job?.cancel()
            dismiss.job = null
            latestOnDismiss.value()
        }
    }
}
