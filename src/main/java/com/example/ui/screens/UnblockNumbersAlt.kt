/*
 * Removes each listed number from the system block list in order, then stores a freshly read list
 * in the Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal  suspend fun unblockNumbersAlt(
    numbersToUnblock: List<String>,
    context: android.content.Context,
    phoneBlockList: MutableState<com.example.util.SystemBlockList.PhoneBlockList?>
) {
    numbersToUnblock.forEach { number ->
        com.example.util.SystemBlockList.remove(context, number)
    }
    // Reloaded once after all removals rather than once per number.
    phoneBlockList.value = com.example.util.SystemBlockList.phoneBlockList(context)
}
