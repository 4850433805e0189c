/*
 * Tie-breaker for Pair items: the wrapped comparator decides first, and only when it returns zero
 * are pairs ordered by the first element's lowerName ascending, e.g. "alice" before "bob".
 */
package com.example.util

import kotlin.comparisons.compareValues

class SmartSearchHelperSearchAndRankInlinedThenBy2<T>(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(((a as Pair<*, *>).first as SmartSearchHelper.RankedCaller).lowerName, ((b as Pair<*, *>).first as SmartSearchHelper.RankedCaller).lowerName)
    }
}
