/*
 * Gives a light haptic tick, then hands the search result's phone number to the selection
 * callback; no call is placed here.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Tap target for a search-result row. */
internal class SearchResultSelectAction(
    private val haptic: HapticFeedback,
    private val onSelectNumber: (String) -> Unit,
    private val result: DialerSearchResult,
) : () -> Unit {

    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // Only the number is passed, not the display name.
        onSelectNumber(result.phone)
    }
}
