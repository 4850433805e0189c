/*
 * Provides slot lambdas for a live-location sharing dialog: a centred bold title, a muted cancel
 * label for a button content slot, and an empty lambda.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/**
 * Emits no UI when invoked, so passing it to a slot leaves that slot blank.
 */
val shareLocationEmpty: @Composable () -> Unit = {}

/**
 * Same muted labelLarge styling as the location-off dialog's not-now label, keeping dismiss
 * actions consistent.
 */
val cancelText: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge
    )
}

val shareLiveLocationTitle: @Composable () -> Unit = {
    Text(
        text = "Share your live location",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.fillMaxWidth()
    )
}
