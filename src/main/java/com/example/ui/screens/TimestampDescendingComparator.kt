/*
 * Orders phone comments newest first by comparing their timestamps in reverse.
 */
package com.example.ui.screens

import com.example.data.model.PhoneCommentEntity

class TimestampDescendingComparator : Comparator<PhoneCommentEntity> {
    override fun compare(o1: PhoneCommentEntity, o2: PhoneCommentEntity): Int {
        // Arguments are swapped, so timestamp 200 sorts before 100.
        return compareValues(o2.timestamp, o1.timestamp)
    }
}
