/*
 * Orders map entries by their count, highest first; swapping the arguments makes a count of 5 sort
 * before 2.
 */
package com.example.util

/** Puts the people you call the most first. */
class FrequentlyCalledContactsComparator<T> : Comparator<Map.Entry<T, Int>> {
    override fun compare(first: Map.Entry<T, Int>, second: Map.Entry<T, Int>): Int {
        return compareValues(second.value, first.value)
    }
}
