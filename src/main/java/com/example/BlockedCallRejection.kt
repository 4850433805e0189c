/*
 * Stops the name announcement and clears the waiting caller slot, and the active one unless
 * another call is in front, before rejecting, so the blocked caller no longer shows. API 30 and up
 * rejects with a declined reason; older releases use the deprecated form.
 */
package com.example

import android.os.Build
import android.telecom.Call
import com.example.util.CallerNameAnnouncer
import com.example.util.SafeLog

/** Shared cleanup + reject for a blocked call. */
internal class BlockedCallRejection(
    private val call: Call,
) {
    fun rejectCall() {
        try {
            CallerNameAnnouncer.stop()
            CallManager.clearCallWaiting()
            // A blocked waiting call leaves the caller of the call in front in place.
            if (CallManager.activeCall == null || CallManager.activeCall == call) CallManager.clearActiveCaller()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                call.reject(Call.REJECT_REASON_DECLINED)
            } else {
                @Suppress("DEPRECATION")
                call.reject(false, null)
            }
        } catch (e: Exception) {
            // If cleanup or reject throws, disconnecting is the fallback, and a failure there is
            // only logged.
            try {
                call.disconnect()
            } catch (e: Exception) {
                SafeLog.w("WhoCallerInCallService", "Something in this part did not work", e)
            }
        }
    }
}
