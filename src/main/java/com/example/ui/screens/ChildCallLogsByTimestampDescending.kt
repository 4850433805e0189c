/*
 * Orders call logs newest first by comparing b's timestamp before a's.
 */
package com.example.ui.screens

import com.example.data.model.FamilyCallLog

private class ChildCallLogsByTimestampDescending : Comparator<FamilyCallLog> {

    override fun compare(a: FamilyCallLog, b: FamilyCallLog): Int =
        compareValues(b.timestamp, a.timestamp)
}
