/*
 * Chains onto an earlier comparator: its result stands unless it is zero, and only ties fall back
 * to ascending lowerName of the RankedCaller items.
 */
package com.example.util

import kotlin.comparisons.compareValues

class SmartSearchHelperSearchAndRankInlinedThenBy1<T>(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as SmartSearchHelper.RankedCaller).lowerName, (b as SmartSearchHelper.RankedCaller).lowerName)
    }
}
