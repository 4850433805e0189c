/*
 * Tie-breaker that places contacts ahead of non-contacts: after the wrapped comparator ties,
 * isContact true sorts before false because the arguments are swapped.
 */
package com.example.util

import kotlin.comparisons.compareValues

class SmartSearchHelperSearchAndRankInlinedThenByDescending3<T>(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((b as SmartSearchHelper.RankedCaller).isContact, (a as SmartSearchHelper.RankedCaller).isContact)
    }
}
