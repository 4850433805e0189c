/*
 * Calls a search result: a long-press haptic, then the call callback receives the result's phone
 * number, its display name and the slot fixed at construction.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class SearchResultCallAction(
    private val haptic: HapticFeedback,
    private val callSlot: Int,
    private val onCallClick: (number: String, name: String?, slot: Int?) -> Unit,
    private val result: DialerSearchResult,
) : () -> Unit {

    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallClick(result.phone, result.displayName, callSlot)
    }
}
