/*
 * Renders one speed-dial contact in a lazy list: invoke picks the contact by index, reports the
 * row's size to DialerListMeasures through a SearchCardHeightReporter, and hands a remembered tap action to
 * DialerSpeedDialRow.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import com.example.data.model.CallerEntity
import com.example.ui.components.DialerSpeedDialRow

/** Keyed host for one speed-dial row. */
internal class SpeedDialItem(
    private val items: List<CallerEntity>,
    private val listMeasures: DialerListMeasures,
    private val onSelectNumber: (String) -> Unit,
    private val haptic: HapticFeedback,
) {
    @Composable
    operator fun invoke(groupScope: LazyItemScope, index: Int) {
        val contact = items[index]
        // Remembered with no keys, so this slot keeps one listener across recompositions.
        val sizeListener = remember { SearchCardHeightReporter(listMeasures) }
        Box(modifier = Modifier.onSizeChanged(sizeListener)) {
            // Rebuilt only when haptic, onSelectNumber or the contact changes.
            val onTap = remember(haptic, onSelectNumber, contact) {
                SpeedDialTapAction(haptic, onSelectNumber, contact)
            }
            // position is one-based: index 0 is shown as slot 1.
            DialerSpeedDialRow(
                position = index + 1,
                favourite = contact,
                onSelect = onTap,
            )
        }
    }
}

/** A tap on a speed-dial row: a haptic tick, then the contact's number goes to the dial pad. */
private class SpeedDialTapAction(
    private val haptic: HapticFeedback,
    private val onSelectNumber: (String) -> Unit,
    private val contact: CallerEntity,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onSelectNumber(contact.phone)
    }
}
