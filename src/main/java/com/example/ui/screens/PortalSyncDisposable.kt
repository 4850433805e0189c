/*
 * Returned from a DisposableEffect, so leaving composition ends the portal meter session.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.example.ui.components.SurfaceMeter

/**
 * Closes the remote portal sync meter on dispose while the shared workspace is on.
 */
internal class PortalSyncDisposable(
    private val portalMeter: SurfaceMeter,
    private val context: Context,
    private val sharedWorkspaceOn: State<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // This is read when dispose runs, not at construction, so turning the workspace off
        // beforehand skips the close call.
        if (sharedWorkspaceOn.value) {
            portalMeter.close(context, "REMOTE_PORTAL_SYNC")
        }
    }
}
