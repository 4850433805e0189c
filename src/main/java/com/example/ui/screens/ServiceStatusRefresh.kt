/*
 * Measures services for the given release, stores the results in Compose state, clears the
 * refreshing flag, then shows a console notice.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.ui.components.TronConsoleNotifier

internal suspend fun refreshServiceStatus(
    activeRelease: String,
    context: Context,
    serverNodes: MutableState<List<LiveServerNode>>,
    isRefreshing: MutableState<Boolean>
) {
    val updated = measureServices(activeRelease)
    serverNodes.value = updated
    // Cleared only after the new list is stored, so observers see fresh nodes.
    isRefreshing.value = false
    TronConsoleNotifier.notify(context, "Service status checked just now")
}
