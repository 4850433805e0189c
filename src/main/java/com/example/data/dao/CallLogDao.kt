/*
 * Holds two helpers built on CallLogOrdering. The first flags a call whose stored type is not
 * MISSED but which CallLogOrdering classifies as MISSED from its type and duration. The second
 * lists the spellings of a phone number that lookups search by. It skips blank input before
 * reaching phoneSpellings.
 */
package com.example.data.dao

import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.util.CallLogOrdering

/**
 * Whether [call] is not labelled [CallType.MISSED] but, judged by its type and duration,
 * was never answered.
 *
 * @return true when the label says otherwise but the call was never answered
 */
internal fun isACallThatWasNeverAnswered(call: CallLogEntity): Boolean =
    call.callType != CallType.MISSED &&
        CallLogOrdering.kindOf(call.callType, call.durationSeconds) == CallType.MISSED

/**
 * Every way [number] may be written on the ledger, for lookups that search by spelling.
 *
 * A blank number yields no spelling at all: there is nothing to match.
 *
 * @return the spellings of this number, or nothing when it is blank
 */
internal fun phoneSpellingSet(number: String): List<String> =
    if (number.isBlank()) {
        emptyList()
    } else {
        CallLogOrdering.phoneSpellings(number)
    }
