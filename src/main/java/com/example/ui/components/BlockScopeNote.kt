/*
 * Renders the scope sentence as a single Text and picks both its style and its color from one
 * theme check.
 */
package com.example.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronTextSecondary
import com.example.util.SystemBlockList

/**
 * Plain-language block scope line.
 *
 * Renders the note from [BlockScopeCopy.textFor] using the Tron HUD caption
 * styling when active.
 */
@Composable
fun BlockScopeNote(
    scope: SystemBlockList.Scope,
    modifier: Modifier = Modifier,
) {
    val s = WhoCallerThemeStyle
    // isTron is read once and reused for both style and color, so the text never mixes the two
    // themes' styling.
    val tron = s.isTron()
    val text = BlockScopeCopy.textFor(scope)
    val style = if (tron) TronType.hudCaption else MaterialTheme.typography.bodySmall
    val color = if (tron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant
    Text(text = text, modifier = modifier, style = style, color = color)
}
