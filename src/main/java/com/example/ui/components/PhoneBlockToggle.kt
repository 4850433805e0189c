/*
 * Adds or removes a caller's number on the system block list, then bumps a shared counter so
 * Compose readers of that state recompose.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.model.CallerEntity
import com.example.util.SystemBlockList

/**
 * Adds (or lifts) [caller] on the system block list, then bumps the shared
 * [phoneListVersion] so observers refresh.
 */
suspend fun togglePhoneBlock(
    willBlock: Boolean,
    context: Context,
    caller: CallerEntity,
    phoneListVersion: MutableState<Int>
) {
    if (willBlock) {
        SystemBlockList.add(context, caller.phone)
    } else {
        SystemBlockList.remove(context, caller.phone)
    }
    // This is reached only if the list call did not throw.
    phoneListVersion.value++
}
