/*
 * Adds a tie-breaker: when the wrapped comparator returns zero, RankedCaller items with higher
 * frequency come first, e.g. frequency 5 sorts before 2.
 */
package com.example.util

import kotlin.comparisons.compareValues

class SmartSearchHelperSearchAndRankInlinedThenByDescending1<T>(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((b as SmartSearchHelper.RankedCaller).frequency, (a as SmartSearchHelper.RankedCaller).frequency)
    }
}
