/*
 * Reusable composable lambdas for button content. Each has a RowScope receiver, so it fits a
 * row-based content slot such as a Material button's.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

val tryAgainButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Try again",
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Reads its text style and color from the enclosing MaterialTheme when it is composed.
 */
val turnOnLocationLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Turn on location",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
