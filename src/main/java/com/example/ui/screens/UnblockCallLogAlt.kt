/*
 * Suspending single-row unblock: removes the log's phone from the system block list, then writes a
 * freshly read list into the Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallLogEntity

internal  suspend fun unblockCallLogAlt(
    context: android.content.Context,
    log: CallLogEntity,
    phoneBlockList: MutableState<com.example.util.SystemBlockList.PhoneBlockList?>
) {
    com.example.util.SystemBlockList.remove(context, log.phone)
    phoneBlockList.value = com.example.util.SystemBlockList.phoneBlockList(context)
}
