/*
 * Holds ready-made composable slot lambdas for a browser dialog's share, open-externally, refresh
 * and close controls, so a dialog can take them as parameters. Each icon goes through TronIcon
 * with a Material icon, a spoken description and a theme colour read when the lambda runs.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

val shareLinkIcon: @Composable () -> Unit = {
    TronIcon(
        icon = Icons.Default.Share,
        contentDescription = "Share Link",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Tinted with the primary colour, unlike the onSurfaceVariant share and refresh icons, so this
 * action stands out.
 */
val openInChromeIcon: @Composable () -> Unit = {
    TronIcon(
        icon = Icons.Default.OpenInBrowser,
        contentDescription = "Open in Chrome",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * Typed as a RowScope extension to fit button content slots, which take a RowScope receiver.
 */
val closeButtonText: @Composable RowScope.() -> Unit = { Text("Close", fontWeight = FontWeight.Bold) }

/**
 * Passes no size modifier, unlike the 18.dp share and 20.dp open icons, leaving size to TronIcon.
 */
val refreshIcon: @Composable () -> Unit = {
    TronIcon(
        icon = Icons.Default.Refresh,
        contentDescription = "Refresh",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
