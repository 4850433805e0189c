/*
 * Waits for a deferred block decision and, when it completes true, rejects the call through the
 * service only while the call is still ringing. A call answered or ended by then is left alone.
 */
package com.example

import android.telecom.Call
import com.example.util.SafeLog
import kotlinx.coroutines.CompletableDeferred

internal class LateBlockedCallRejection(
    private val answer: CompletableDeferred<Boolean>,
    private val call: Call,
    private val cleanPhone: String,
    private val service: WhoCallerInCallService,
    private val initialName: String,
) {
    suspend fun rejectIfBlocked() {
        // await suspends until the decision is completed; a false result does nothing.
        if (answer.await()) {
            // User blocked this caller — reject it if it is still ringing
            if (call.state == Call.STATE_RINGING) {
                SafeLog.w(
                    "WhoCallerInCallService",
                    "PRE-BLOCK (late): Rejecting incoming call from ${SafeLog.redact(cleanPhone)} (User Blocked)",
                )
                service.rejectBlockedCall(
                    call,
                    cleanPhone,
                    initialName,
                    "User Blocked",
                )
            }
        }
    }
}
