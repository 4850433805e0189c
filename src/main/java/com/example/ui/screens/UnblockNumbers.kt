/*
 * Suspending batch unblock whose only output is the refreshed block list, written into the given
 * Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

// Removes each number from the system block list, then reloads the list into the state.
internal suspend fun unblockNumbers(
    numbersToUnblock: List<String>,
    context: android.content.Context,
    phoneBlockList: MutableState<com.example.util.SystemBlockList.PhoneBlockList?>
) {
    numbersToUnblock.forEach { number ->
        com.example.util.SystemBlockList.remove(context, number)
    }
    // Runs even when the input list is empty, so the state is always refreshed.
    phoneBlockList.value = com.example.util.SystemBlockList.phoneBlockList(context)
}
