/*
 * Enumerates the reasons a call may be reported as ended.
 */
package com.example

enum class CallEndReason {
    NO_SERVICE,
    DECLINED,
    NO_SIM,
    ENDED
}
