/*
 * Tie-breaker on recency, highest first: only when the wrapped comparator returns zero does
 * compareValues(b.recency, a.recency) put the item with the larger recency value ahead.
 */
package com.example.util

import kotlin.comparisons.compareValues

class SmartSearchHelperSearchAndRankInlinedThenByDescending2<T>(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((b as SmartSearchHelper.RankedCaller).recency, (a as SmartSearchHelper.RankedCaller).recency)
    }
}
