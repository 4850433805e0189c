/*
 * Orders RankedCaller items with favorites first, because comparing b's isFavorite to a's reverses
 * Boolean's false-before-true order.
 */
package com.example.util

import kotlin.comparisons.compareValues

class SmartSearchHelperSearchAndRankInlinedCompareByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as SmartSearchHelper.RankedCaller).isFavorite, (a as SmartSearchHelper.RankedCaller).isFavorite)
}
