/*
 * Provides the icon contents for the customer radar map screen's back and refresh actions. Each
 * one draws a TronIcon tinted with the theme's onSurface color, and that color is read during
 * composition, so it follows theme changes.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The AutoMirrored arrow flips horizontally in right-to-left layouts.
 */
internal val backIconContent: @Composable () -> Unit = @Composable {
                        com.example.ui.components.TronIcon(
                            icon = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
}

/**
 * Accessibility services announce "Look again", not the icon's name.
 */
internal val refreshIconContent: @Composable () -> Unit = @Composable {
                        com.example.ui.components.TronIcon(
                            icon = Icons.Default.Refresh,
                            contentDescription = "Look again",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
}
