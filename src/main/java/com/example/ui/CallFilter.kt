/*
 * Maps the call-history filter the person picked to a yes/no test on each call, so the list keeps
 * only the calls whose type or spam verdict fits that filter.
 */
package com.example.ui

import com.example.data.model.CallType
import com.example.util.CallLogUtils

/// The filter the person has chosen for the call history.
enum class CallFilter {
    ALL, MISSED, INCOMING, OUTGOING, SPAM;

    /// Decides whether a given call lands in this filter's list. What counts as spam is decided by
    /// [CallLogUtils.isSpamCall].
    fun matches(callType: CallType, isSpam: Boolean): Boolean = when (this) {
        // ALL returns true even for spam calls, so spam entries also appear in the unfiltered
        // list.
        ALL       -> true
        MISSED    -> callType == CallType.MISSED
        INCOMING  -> callType == CallType.INCOMING
        OUTGOING  -> callType == CallType.OUTGOING
        SPAM      -> CallLogUtils.isSpamCall(callType, isSpam)
    }
}
