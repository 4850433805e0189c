/*
 * Renders one row of a lazy list of blocked-call log entries as a clickable card. The invoke
 * operator reads the entry at the given index and works out whether it is selected from the shared
 * set of selected phone numbers. It then styles the card by tronMode and by that selection. A tap
 * either toggles the number in the shared set or forwards to onCallClick, depending on the shared
 * selection-mode flag. The card body is handed to BlockedCallPanelContent, which receives the same
 * shared states, so selection, block list and category edits all act on one copy.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.model.CallLogEntity
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.TronSurface
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope

/**
 * Holds list-wide dependencies so one instance can render any index. The MutableState fields are
 * owned by the calling screen, so writes made here are seen there.
 */
class BlockedScreenItemContent(
    private val items: List<CallLogEntity>,
    private val tronMode: Boolean,
    private val onCallClick: (String, Boolean) -> Unit,
    private val selectedPhoneNumbersDelegate: MutableState<Set<String>>,
    private val isSelectionModeDelegate: MutableState<Boolean>,
    private val onUnblockCall: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val dateFormatter: SimpleDateFormat,
    private val phoneBlockListDelegate: MutableState<List<BlockEntry>>,
    private val categorySnapshotDelegate: MutableState<List<String>>,
    private val categoryEditNumbersDelegate: MutableState<List<String>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val call = items[index]
        // Selection is keyed by phone number, so entries sharing a number are selected or
        // deselected together.
        val isSelected = selectedPhoneNumbersDelegate.value.contains(call.phone)
        
        val modifier1 = Modifier.fillMaxWidth()
        val modifier2 = if (tronMode) Modifier.tronRadiantPlate(12.dp, TronSurface.copy(alpha = 0.88f)) else Modifier
        // Outside tron mode modifier2 is the empty Modifier, so the chain is just full width.
        val modifier3 = modifier1.then(modifier2)
        
        // In selection mode a tap toggles the number's selection instead of opening the call.
        val blockedClickAction = remember(isSelected, call, onCallClick) {
            // isSelected is captured when the handler is built, which is why it is a remember key:
            // without it a later tap would toggle against a stale value. The selection-mode flag
            // is read at tap time instead.
            object : Function0<Unit> {
                override fun invoke() {
                    if (isSelectionModeDelegate.value) {
                        val current = selectedPhoneNumbersDelegate.value
                        // With the set {A, B}, tapping selected A yields {B}, and tapping
                        // unselected C yields {A, B, C}. Assigning a new set, rather than changing
                        // the old one, is what makes the state change visible.
                        selectedPhoneNumbersDelegate.value = if (isSelected) current - call.phone else current + call.phone
                    } else {
                        onCallClick(call.phone, isSelected)
                    }
                }
            }
        }
        val modifier = modifier3.clickable(onClick = blockedClickAction)

        // In tron mode the container is transparent with zero elevation, so the plate drawn by the
        // modifier is the visible background. Otherwise a selected row gets a half-transparent
        // primaryContainer tint.
        Card(
            modifier = modifier,
            shape = if (tronMode) com.example.ui.components.TronCutShape(12.dp) else com.example.ui.theme.AppShape.button,
            colors = CardDefaults.cardColors(
                containerColor = if (tronMode) Color.Transparent else if (isSelected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f) else MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = if (tronMode) 0.dp else 1.dp),
            border = null
        ) {
            // The field is qualified because the invoke parameter named scope, a LazyItemScope,
            // shadows the CoroutineScope field.
            BlockedCallPanelContent(
                tronMode = tronMode,
                onUnblockCall = onUnblockCall,
                call = call,
                scope = this@BlockedScreenItemContent.scope,
                context = context,
                isSelected = isSelected,
                isSelectionModeDelegate = isSelectionModeDelegate,
                selectedPhoneNumbersDelegate = selectedPhoneNumbersDelegate,
                dateFormatter = dateFormatter,
                phoneBlockListDelegate = phoneBlockListDelegate,
                categorySnapshotDelegate = categorySnapshotDelegate,
                categoryEditNumbersDelegate = categoryEditNumbersDelegate
            )
        }
    }
}
