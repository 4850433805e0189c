/*
 * Turns a CallType into missed-call styling for the call log. Only MISSED gets the text mark and
 * detail, but every call type gets a colour, so callers can tint all rows while labelling just
 * missed ones.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color
import com.example.data.model.CallType
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronMagenta
import com.example.ui.theme.TronOnline
import com.example.ui.theme.TronRed

/**
 * Marks a MISSED call in the call log with a text label and a colour.
 */
object TronMissedCallTreatment {

    /** The body detail shown for a missed call. */
    const val MARK_DETAIL: String = "This call was not answered"

    /** The short MISSED text-mark. */
    const val MARK_LABEL: String = "MISSED"

    /** The tag on the missed text-mark. */
    const val MARK_TAG: String = "tron_missed_call_mark"

    /** True only for a missed call. */
    fun isMissed(callType: CallType): Boolean = callType == CallType.MISSED

    /** The text-mark for [callType], or null when it isn't a missed call. */
    fun markLabel(callType: CallType): String? = if (isMissed(callType)) MARK_LABEL else null

    /** The colour for a call's mark, chosen by its [CallType]. */
    fun markColour(callType: CallType): Color = when (callType) {
        // Red is the colour that pairs with the MISSED text mark from markLabel.
        CallType.MISSED -> TronRed
        CallType.BLOCKED -> TronMagenta
        CallType.INCOMING -> TronOnline
        // This when has no else branch, so it must cover every CallType; adding a call type means
        // choosing its colour here.
        CallType.OUTGOING -> TronCyan
    }
}
