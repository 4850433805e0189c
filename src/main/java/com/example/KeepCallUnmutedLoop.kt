/*
 * Re-asserts unmute and routing at about 100, 400, 1000 and 2200 ms, each time only while some
 * call is still live.
 */
package com.example

import android.telecom.Call
import kotlinx.coroutines.delay

private suspend fun keepCallUnmutedLoop() {
    for (delayMs in listOf(100L, 300L, 600L, 1200L)) {
        delay(delayMs)
        if (CallManager._callsList.value.any { it.state !in listOf<Int>(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING) }) {
            CallManager.performUnmuteAndRouteReaffirmation(true)
        }
    }
}
