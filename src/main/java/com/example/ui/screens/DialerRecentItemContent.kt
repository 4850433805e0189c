/*
 * Builds the Compose row for one call-log entry. It picks the entry by index, turns its call type
 * into a label and wraps both in a DialerSearchResult for DialerSearchItemRow. The row's Box
 * reports its measured height to the shared list measures. Long-press and call taps each fire
 * long-press haptic feedback and then forward to the callbacks supplied in the constructor.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.ui.components.TronRadianceState

/** Row content for one recent call in the dialer's recents list. */
internal class DialerRecentItemContent(
    private val items: List<CallLogEntity>,
    private val listMeasures: DialerListMeasures,
    private val onSelectNumber: (String) -> Unit,
    private val haptic: HapticFeedback,
    private val callSlot: Int,
    private val onCallClick: (Int, CallLogEntity, String) -> Unit,
    private val keypadOffersConversations: Boolean,
    private val dialerRadiance: TronRadianceState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) { 
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        val displayName = dialerRecentCallerName(item)
        // Only the four listed call types get their own label; any other value falls through to
        // "Recent Call".
        val subtext = when (item.callType) {
            CallType.INCOMING -> "Incoming Call"
            CallType.OUTGOING -> "Outgoing Call"
            CallType.MISSED -> "Missed Call"
            CallType.BLOCKED -> "Blocked Call"
            else -> "Recent Call"
        }
        // Recents rows are always marked as non-contacts and keep the default rating of 0.
        val result = DialerSearchResult(
            phone = item.phone,
            displayName = displayName,
            subtext = subtext,
            isContact = false,
            isSpam = item.isSpam,
            callType = item.callType
        )

        // Reports the row's measured size to the list measures.
        val sizeListener = remember {
            { size: IntSize -> listMeasures.card(size.height) }
        }
        // Keying on item means that when a different entry lands at this index, the lambda is
        // rebuilt instead of selecting the old entry's phone.
        val onLongPress = remember(haptic, onSelectNumber, item) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onSelectNumber(item.phone)
            }
        }
        // displayName is a key as well, so the call callback always carries the name shown in the
        // current row along with the chosen SIM slot.
        val onCall = remember(haptic, callSlot, onCallClick, item, displayName) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onCallClick(callSlot, item, displayName)
            }
        }

        Box(
            modifier = Modifier.onSizeChanged(sizeListener),
            contentAlignment = Alignment.TopStart
        ) {
            // The message icon is shown only when the keypad does not already offer conversations.
            DialerSearchItemRow(
                result = result,
                onSelectNumber = onLongPress,
                onCallClick = onCall,
                showCallActions = !keypadOffersConversations,
                dialerRadiance = dialerRadiance
            )
        }
    }
}

/** The name a recent call shows: the caller's name when one is known, else the number. */
private fun dialerRecentCallerName(item: CallLogEntity): String =
    item.callerName.takeIf { it.isNotBlank() && !it.equals("Unknown", ignoreCase = true) } ?: item.phone
