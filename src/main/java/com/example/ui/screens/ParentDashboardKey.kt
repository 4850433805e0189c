/*
 * Returns the key of the parental member at a given list position, and throws for an out-of-range
 * index.
 */
package com.example.ui.screens

import com.example.data.model.ParentalMember

private class ParentDashboardKey(
    private val key: (ParentalMember) -> Any?,
    private val items: List<ParentalMember>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
