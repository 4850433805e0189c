/*
 * Shows a full-width glass card for the drive's cloud copy and switches cloud drive sync on. The
 * card passes its summary, flags and action callback to a helper that draws its content. The
 * switch-on routine first passes driveState and false to a helper. It then makes three
 * FeatureUsageTracker calls with one "CLOUD_DRIVE_SYNC" key, sets both grant and active states
 * true, and posts a console notice last.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.GlassmorphicCard
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.theme.AppShape
import com.example.util.FeatureUsageTracker

@Composable
private fun DriveCloudCopyCard(
    active: Boolean,
    synced: Boolean,
    summary: String,
    onAction: () -> Unit,
) {
    GlassmorphicCard(modifier = Modifier.fillMaxWidth(), shape = AppShape.card, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)) {
        // The helper takes summary first, so its argument order differs from this function's
        // parameter order.
        driveCloudCopyCardLambda0(summary, active, synced, onAction)
    }
}

// Switches cloud drive sync on: records consent, starts metering, persists the module state and updates the screen state.
private fun whoCallerDriveScreenLambda36(context: Context, driveState: MutableState<Boolean>, realCloudDriveGranted: MutableState<Boolean>, cloudDriveActive: MutableState<Boolean>) {
    whoCallerDriveScreenLambda17(driveState, false)
    // All three tracker calls use the same key string so they address one module.
    FeatureUsageTracker.setUserConsent(context, "CLOUD_DRIVE_SYNC", true)
    FeatureUsageTracker.startLocalMeter(context, "CLOUD_DRIVE_SYNC", "Cloud Drive Sync switched on")
    FeatureUsageTracker.persistActiveModuleState(context, "CLOUD_DRIVE_SYNC", true)
    whoCallerDriveScreenLambda5(realCloudDriveGranted, true)
    whoCallerDriveScreenLambda14(cloudDriveActive, true)
    // The notice is posted only after every state update above has run.
    TronConsoleNotifier.notify(context, "☁️ Cloud copy of your drive switched on")
}
