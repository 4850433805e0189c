/*
 * Wraps the unblock click for one call log entry as a no-argument function, so it can be passed
 * wherever a plain callback is expected.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.model.CallLogEntity
import com.example.util.SystemBlockList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reports the unblocked number, then refreshes the block list in the background.
private class BlockedScreenUnblockAction(
    private val onUnblockCall: (String) -> Unit,
    private val log: CallLogEntity,
    private val scope: CoroutineScope,
    private val context: Context,
    private val phoneBlockListState: MutableState<SystemBlockList.PhoneBlockList>
) : () -> Unit {
    override fun invoke() {
        onUnblockCall(log.phone)
        // The refresh starts only after onUnblockCall returns, and invoke returns without waiting
        // for it.
        scope.launch {
            refreshAfterUnblock(context, log, phoneBlockListState)
        }
    }
}
