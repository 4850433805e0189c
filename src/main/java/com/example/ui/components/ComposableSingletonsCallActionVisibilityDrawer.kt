/*
 * Holds fixed composable content for a drawer: a close icon, three short bold text labels and a
 * confirm button body. The label lambdas are RowScope extensions, so they only run inside a
 * Row-based slot.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppTokens

/**
 * No size or tint is passed here, so both fall back to the defaults of TronIcon's parameters.
 */
internal val drawerCloseIconContent: @Composable () -> Unit = {
    TronIcon(
        icon = Icons.Default.Close,
        contentDescription = "Close",
    )
}

internal val showAllContent: @Composable RowScope.() -> Unit = { Text(text = "Show All", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Bold) }

internal val compactContent: @Composable RowScope.() -> Unit = { Text(text = "Compact", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Bold) }

internal val businessContent: @Composable RowScope.() -> Unit = { Text(text = "Business", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Bold) }

/**
 * This body uses a larger 18dp icon and the labelLg style. The icon has no description because the
 * text names the action.
 */
internal val doneSaveContent: @Composable RowScope.() -> Unit = { TronIcon(icon = Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(8.dp)); Text(text = "Done & Save Preferences", fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.Bold) }
