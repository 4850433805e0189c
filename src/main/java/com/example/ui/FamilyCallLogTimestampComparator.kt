/*
 * Sorts FamilyCallLog items newest first by passing the arguments to compareValues swapped.
 */
package com.example.ui

import com.example.data.model.FamilyCallLog

internal class FamilyCallLogTimestampComparator<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as FamilyCallLog).timestamp, (a as FamilyCallLog).timestamp)
}
