/*
 * Unblock action for a call-log row: it hands the phone to the callback, then removes it from the
 * system block list and reloads that list in a coroutine.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallLogEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UnblockCallLogAction(
    private val onUnblockCall: (String) -> Unit,
    private val log: CallLogEntity,
    private val scope: CoroutineScope,
    private val context: android.content.Context,
    private val phoneBlockList: MutableState<com.example.util.SystemBlockList.PhoneBlockList?>,
) : Function0<Unit> {
    override fun invoke() {
        onUnblockCall(log.phone)
        // invoke returns before this runs, so the callback sees the old block-list state.
        scope.launch {
            com.example.util.SystemBlockList.remove(context, log.phone)
            phoneBlockList.value = com.example.util.SystemBlockList.phoneBlockList(context)
        }
    }
}
