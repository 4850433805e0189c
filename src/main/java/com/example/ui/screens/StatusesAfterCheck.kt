/*
 * Writes the outcome of a status check into shared UI state and ends loading.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

fun updateStatusesAfterCheck(
    permGranted: Boolean,
    list: List<com.example.util.WhatsAppStatusManager.StatusMedia>,
    hasPermission: MutableState<Boolean>,
    statusList: MutableState<List<com.example.util.WhatsAppStatusManager.StatusMedia>>,
    isLoading: MutableState<Boolean>
) {
    // A non-empty list counts as access even without the flag, so false with three items gives
    // true.
    val hasStatusAccessState = permGranted || list.isNotEmpty()
    hasPermission.value = hasStatusAccessState
    statusList.value = list
    isLoading.value = false
}
