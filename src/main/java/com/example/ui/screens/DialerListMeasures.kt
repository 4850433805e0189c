/*
 * Keeps the first measured heading and card heights as Compose state, so readers recompose when
 * the heights arrive.
 */
package com.example.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Measured heights of the heading row and one card row, in whole pixels. */
internal class DialerListMeasures {
    var headingPx by mutableStateOf(0)
    var cardPx by mutableStateOf(0)

    /**
     * Only the first non-zero height sticks. A report of zero leaves the slot open for a later
     * measurement.
     */
    fun heading(heightPx: Int) { if (headingPx == 0) headingPx = heightPx }
    fun card(heightPx: Int) { if (cardPx == 0) cardPx = heightPx }
}
