/*
 * Holds fixed composable content for an update dialog: a close icon and two button bodies, each
 * built once as a top-level value so every caller shares one lambda instance. The button bodies
 * are RowScope extensions, so they only run inside a Row-based slot such as a button's content.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppTokens

/**
 * The icon is sized from the shared small-icon token and tinted onSurfaceVariant, and its "Close"
 * description gives screen readers a label.
 */
internal val closeIconContent: @Composable () -> Unit = {
    TronIcon(
        icon = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(AppTokens.Icon.sm),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The icon has a null description because the text beside it already names the action.
 */
internal val openGooglePlayContent: @Composable RowScope.() -> Unit = { TronIcon(icon = Icons.Default.Shop, contentDescription = null, modifier = Modifier.size(15.dp)); Spacer(modifier = Modifier.width(6.dp)); Text(text = "Open Google Play", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold) }

/**
 * The label is limited to one line with an ellipsis, so a narrow button truncates it instead of
 * wrapping.
 */
internal val checkAgainContent: @Composable RowScope.() -> Unit = { TronIcon(icon = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(15.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Check again", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1) }
