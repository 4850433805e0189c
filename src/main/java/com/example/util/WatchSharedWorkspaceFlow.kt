/*
 * Collects CrmSharedWorkspaceSync.enabled, passing each value to a SharedWorkspaceCollector for
 * this context while suspended.
 */
package com.example.util

import android.content.Context
import com.example.ui.components.CrmSharedWorkspaceSync

internal suspend fun watchSharedWorkspaceFlow(appContext: Context) {
    CrmSharedWorkspaceSync.enabled.collect(SharedWorkspaceCollector(appContext))
}
