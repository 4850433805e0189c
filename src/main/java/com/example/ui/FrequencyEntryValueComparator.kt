/*
 * Orders map entries by value, largest first; null values sort last because the arguments are
 * swapped.
 */
package com.example.ui

internal class FrequencyEntryValueComparator<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Map.Entry<*, *>).value as Comparable<*>?, (a as Map.Entry<*, *>).value as Comparable<*>?)
}
