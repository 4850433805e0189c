/*
 * Reports a call as ended only when neither flag is set, every Telecom state is disconnected and
 * no caller number remains.
 */
package com.example.util

import android.telecom.Call

/**
 * Decides whether a call is over, from the service's own flags, the active
 * caller's number and the states Telecom reports.
 */
object CallNotificationCallState {

    fun hasTheCallEnded(
        isCallActive: Boolean,
        isCallConnected: Boolean,
        activeCallerPhone: String,
        telecomStates: List<Int>,
    ): Boolean {
        // Any signal saying "alive" wins.
        if (isCallActive || isCallConnected) return false
        for (state in telecomStates) {
            // One state other than disconnected means the call is still alive. An empty list
            // passes this check.
            if (state != Call.STATE_DISCONNECTED) return false
        }
        // A number made only of whitespace counts as no caller.
        return activeCallerPhone.isBlank()
    }
}
