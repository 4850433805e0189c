/*
 * Ticks once per second while the call is connected and publishes the elapsed seconds.
 */
package com.example

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.runCallDurationTimer() {
    while (isActive && CallManager._isCallConnected.value) {
        delay(1000L)
        val activeDuration = ((System.currentTimeMillis() - CallManager._callStartTime.value) / 1000).toInt()
        // A start time later than now gives zero. A start 2500 ms ago gives 2. The last-completed
        // value keeps the final tick.
        val safeDuration = activeDuration.coerceAtLeast(0)
        CallManager._callDurationSeconds.value = safeDuration
        CallManager._lastCompletedCallDuration.value = safeDuration
    }
}
