/*
 * Sorts FamilySmsMessage items newest first; any other element type throws ClassCastException on
 * the cast.
 */
package com.example.ui

import com.example.data.model.FamilySmsMessage

internal class FamilySmsMessageTimestampComparator<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as FamilySmsMessage).timestamp, (a as FamilySmsMessage).timestamp)
}
