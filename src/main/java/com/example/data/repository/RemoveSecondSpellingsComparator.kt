/*
 * Gives a stable ordering of call log rows for sorting or choosing between them.
 */
package com.example.data.repository

import com.example.data.model.CallLogEntity

/** Orders call log rows by ascending id. */
internal class RemoveSecondSpellingsComparator : Comparator<CallLogEntity> {
    override fun compare(a: CallLogEntity, b: CallLogEntity): Int = compareValues(a.id, b.id)
}
