/*
 * Orders Pair items by their second value, largest first, because the arguments are swapped; a
 * null second value sorts last.
 */
package com.example.util

import kotlin.comparisons.compareValues

class SmartSearchHelperSearchAndRankInlinedCompareByDescending2<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Pair<*, *>).second as Comparable<*>?, (a as Pair<*, *>).second as Comparable<*>?)
}
