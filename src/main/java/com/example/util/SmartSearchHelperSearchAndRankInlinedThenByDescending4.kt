/*
 * Keeps the wrapped comparator's nonzero result and otherwise puts the pair whose first
 * RankedCaller has the higher frequency first. Items must be Pairs with a RankedCaller first, or
 * the casts throw.
 */
package com.example.util

import kotlin.comparisons.compareValues

class SmartSearchHelperSearchAndRankInlinedThenByDescending4<T>(private val comparator: Comparator<Any?>) : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            val previousCompare = comparator.compare(a, b)
            return if (previousCompare != 0) previousCompare else compareValues(((b as Pair<*, *>).first as SmartSearchHelper.RankedCaller).frequency, ((a as Pair<*, *>).first as SmartSearchHelper.RankedCaller).frequency)
        }
    }
