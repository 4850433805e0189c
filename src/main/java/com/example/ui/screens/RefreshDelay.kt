/*
 * Waits 1200 ms, then sets isRefreshing back to false.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun refreshDelay(isRefreshing: MutableState<Boolean>) {
    delay(1200)
    isRefreshing.value = false
}
