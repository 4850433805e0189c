/*
 * Waits for the post-call panel to close and for the visible window to elapse. It then returns to
 * the app home only if no call is active and the window allows auto-close. A shown rating aborts
 * the wait at each check.
 */
package com.example

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun awaitPostCallClose(
    activity: CallActivity,
    postCallEndedAtMillis: Long,
    panelState: MutableState<Boolean>,
    ratingState: MutableState<Boolean>
) {
    // A non-positive end time disables auto-close entirely.
    if (postCallEndedAtMillis <= 0L) return

    val panelClosed = snapshotFlow { panelState.value }

    if (ratingState.value) return

    // Wait until the post-call panel is closed
    panelClosed.first { !it }

    while (true) {
        val remainingVisibleMillis = PostCallCompletionWindow.remainingVisibleMillis(
            postCallEndedAtMillis,
            SystemClock.elapsedRealtime()
        )
        // With time left, it sleeps that long, rechecks the rating, waits for the panel to close
        // again, then recomputes.
        if (remainingVisibleMillis > 0L) {
            delay(remainingVisibleMillis)
            if (ratingState.value) return
            panelClosed.first { !it }
            continue
        }

        if (
            !CallManager.isCallActive.value &&
            CallManager.activeCall == null &&
            PostCallCompletionWindow.mayAutoClose(
                postCallEndedAtMillis,
                SystemClock.elapsedRealtime(),
                panelState.value,
                ratingState.value
            )
        ) {
            activity.returnToAppHome()
        }
        // Only one close attempt is made once the window has elapsed.
        return
    }
}
