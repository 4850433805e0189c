/*
 * Sorts FamilyWhatsAppCallLog items newest first by comparing timestamps with the arguments
 * swapped.
 */
package com.example.ui

import com.example.data.model.FamilyWhatsAppCallLog

internal class FamilyWhatsAppCallLogTimestampComparator<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as FamilyWhatsAppCallLog).timestamp, (a as FamilyWhatsAppCallLog).timestamp)
}
