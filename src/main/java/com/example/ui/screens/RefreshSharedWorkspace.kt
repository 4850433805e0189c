/*
 * Gives callers one entry point for starting a shared workspace sync.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.CrmSharedWorkspaceSync

/**
 * Refreshes the shared CRM workspace.
 */
internal fun refreshSharedWorkspace(context: Context) {
    CrmSharedWorkspaceSync.refresh(context)
}
