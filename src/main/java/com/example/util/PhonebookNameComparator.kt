/*
 * Sorts callers by name, ascending; compareValues puts a null name before any non-null name.
 */
package com.example.util

import com.example.data.model.CallerEntity

class PhonebookNameComparator<T> : Comparator<CallerEntity> {
    override fun compare(first: CallerEntity, second: CallerEntity): Int {
        return compareValues(first.name, second.name)
    }
}
