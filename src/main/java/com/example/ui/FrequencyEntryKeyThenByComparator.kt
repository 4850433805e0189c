/*
 * Breaks ties left by the previous comparator with ascending keys, so values b=2, a=2, c=5 ranked
 * by value descending give c, a, b.
 */
package com.example.ui

internal class FrequencyEntryKeyThenByComparator<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        return if (cmp != 0) cmp else compareValues((a as Map.Entry<*, *>).key as Comparable<*>?, (b as Map.Entry<*, *>).key as Comparable<*>?)
    }
}
