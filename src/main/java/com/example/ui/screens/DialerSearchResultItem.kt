/*
 * Renders one dialer search result in a lazy list: invoke picks the result by slot, reports the
 * row's size to the shared DialerListMeasures through a size listener, and hands remembered tap
 * and call actions to DialerSearchItemRow.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.onSizeChanged
import com.example.ui.components.TronRadianceState

/** Keyed host for one [DialerSearchItemRow]. */
class DialerSearchResultItem(
    private val items: List<DialerSearchResult>,
    private val listMeasures: DialerListMeasures,
    private val onSelectNumber: (String) -> Unit,
    private val haptic: HapticFeedback,
    private val callSlot: Int,
    private val onCallClick: (Int, String, String?) -> Unit,
    private val keypadOffersConversations: Boolean,
    private val dialerRadiance: TronRadianceState,
) {
    @Composable
    operator fun invoke(groupScope: LazyItemScope, slot: Int) {
        val result = items[slot]
        // Remembered with no keys, so the same listener, bound to the first listMeasures seen,
        // serves every recomposition of this slot.
        val sizeListener = remember { SearchResultSizeListener(listMeasures) }
        Box(modifier = Modifier.onSizeChanged(sizeListener)) {
            // Keyed on result among others, so a slot that now holds a different result gets a
            // fresh action instead of a stale one.
            val onSelect = remember(haptic, onSelectNumber, result) {
                SearchResultTapAction(haptic, onSelectNumber, result)
            }
            val onCall = remember(haptic, callSlot, onCallClick, result) {
                SearchResultCallAction(haptic, callSlot, onCallClick, result)
            }
            // Call buttons show only when keypadOffersConversations is false.
            DialerSearchItemRow(
                result = result,
                onSelectNumber = onSelect,
                onCallClick = onCall,
                showCallActions = !keypadOffersConversations,
                dialerRadiance = dialerRadiance,
            )
        }
    }
}
