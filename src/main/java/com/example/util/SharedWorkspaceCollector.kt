/*
 * Reacts to shared-workspace toggles: each true emission starts the meter and then calls
 * fetchFromCloud with true, while false only stops the meter.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

internal class SharedWorkspaceCollector(
    private val appContext: Context,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            CloudBusinessCrmManager.stopSharedWorkspaceMeter(appContext)
            return
        }
        CloudBusinessCrmManager.startSharedWorkspaceMeter(appContext)
        CloudBusinessCrmManager.fetchFromCloud(appContext, true)
    }
}
