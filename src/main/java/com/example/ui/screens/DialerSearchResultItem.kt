/*
 * Renders one dialer search result in a lazy list: invoke picks the result by slot, reports the
 * row's size to the shared DialerListMeasures through a size listener, and hands remembered tap
 * and call actions to DialerSearchItemRow.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import com.example.ui.components.TronIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.Alignment
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.onSizeChanged
import com.example.ui.components.TronRadianceState

/** Keyed host for one [DialerSearchItemRow]. */
internal class DialerSearchResultItem(
    private val items: List<DialerSearchResult>,
    private val listMeasures: DialerListMeasures,
    private val onSelectNumber: (String) -> Unit,
    private val haptic: HapticFeedback,
    private val callSlot: Int,
    private val onCallClick: (String, String?, Int?) -> Unit,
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

/** Reports the measured height of a result row to the list measures (the first one sticks). */
private class SearchResultSizeListener(private val listMeasures: DialerListMeasures) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) = listMeasures.card(size.height)
}

/** A tap on a result puts its number into the dialer, with a haptic tick. */
private class SearchResultTapAction(
    private val haptic: HapticFeedback,
    private val onSelectNumber: (String) -> Unit,
    private val result: DialerSearchResult,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onSelectNumber(result.phone)
    }
}

/**
 * One dialer row: name (red when reported as spam), the subtext and number, and a call button
 * unless [showCallActions] is off. A tap on the row runs [onSelectNumber].
 */
@Composable
internal fun DialerSearchItemRow(
    result: DialerSearchResult,
    onSelectNumber: () -> Unit,
    onCallClick: () -> Unit,
    showCallActions: Boolean,
    dialerRadiance: TronRadianceState,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onSelectNumber).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                result.displayName.ifBlank { result.phone },
                style = MaterialTheme.typography.titleSmall,
                color = if (result.isSpam) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                listOf(result.subtext, result.phone).filter { it.isNotBlank() }.distinct().joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        if (showCallActions) {
            IconButton(onClick = onCallClick) {
                TronIcon(Icons.Default.Call, contentDescription = "Call", breath = dialerRadiance.breath)
            }
        }
    }
}
