/*
 * Click handler that plays a long-press haptic, then calls toggleCallerBlock with the context, a
 * key derived from the group's raw phone, the log's phone, the current block state and the
 * callback.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

internal class ToggleBlockAction(
    private val haptic: HapticFeedback,
    private val context: Context,
    private val grouped: GroupedCallLog,
    private val log: CallLogEntity,
    private val isCallerBlocked: Boolean,
    private val onToggleBlock: (String, Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // isCallerBlocked is the state captured when the action was built, so an action kept past
        // a block change passes an outdated current state.
        toggleCallerBlock(
            context,
            callLogKey(grouped.rawPhone),
            log.phone,
            isCallerBlocked,
            onToggleBlock
        )
    }
}
