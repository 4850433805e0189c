/*
 * Adds 30 to the visible limit, capped at the unpinned list size: a limit of 80 with 95 rows
 * becomes 95.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState

fun increaseVisibleContactLimit(
    unpinnedContactsList: List<ContactBookRow>,
    visibleContactLimit: MutableIntState
) {
    visibleContactLimit.intValue = (visibleContactLimit.intValue + 30).coerceAtMost(unpinnedContactsList.size)
}
