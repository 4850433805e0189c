/*
 * Blocks every given phone through the system block list, then writes a fresh copy of that list
 * into the shared Compose state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.SystemBlockList

private class AddMatchingPhonesAction(
    private val matchingPhones: List<String>,
    private val context: Context,
    private val phoneBlockListState: MutableState<SystemBlockList.PhoneBlockList>
) {
    suspend operator fun invoke() {
        matchingPhones.forEach { SystemBlockList.add(context, it) }
        // Reading the list once, after the loop, gives observers a single state change for all
        // additions.
        phoneBlockListState.value = SystemBlockList.phoneBlockList(context)
    }
}
