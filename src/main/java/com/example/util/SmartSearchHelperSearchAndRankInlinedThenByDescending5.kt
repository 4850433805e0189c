/*
 * Same chaining as the other tie-breakers, for Pair items: when the wrapped comparator returns
 * zero, the pair whose first RankedCaller has the larger recency sorts first.
 */
package com.example.util

import kotlin.comparisons.compareValues

class SmartSearchHelperSearchAndRankInlinedThenByDescending5<T>(private val comparator: Comparator<Any?>) : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            val previousCompare = comparator.compare(a, b)
            return if (previousCompare != 0) previousCompare else compareValues(((b as Pair<*, *>).first as SmartSearchHelper.RankedCaller).recency, ((a as Pair<*, *>).first as SmartSearchHelper.RankedCaller).recency)
        }
    }
