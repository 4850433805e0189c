/*
 * Orders map entries by their String keys in natural, case-sensitive lexicographic order.
 */
package com.example.ui.screens

private class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int {
        return compareValues(a.key, b.key)
    }
}
