/*
 * Supplies the fixed icons and button labels of the mini-game screen: close, restart, next level
 * and try again. Each is built once as a composable lambda and kept in a singleton. Every lambda
 * records source information and skips its content when the changed bits and the composer allow
 * it. Otherwise it emits an icon or a bold label between trace start and end calls, which run only
 * while tracing is active.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight

/**
 * Values are created on first access and then shared. Each is keyed by the integer passed first,
 * which is also the key reported to the tracer.
 */
object ComposableSingletonsCandyCrushMiniGameKt {
    // Close icon
    internal val closeIcon: @Composable () -> Unit = {
        // The icon and description are passed by position. No modifier is given, so the size
        // is whatever TronIcon applies without one, unlike the rating dialog, which passes the
        // small icon token.
        TronIcon(
            Icons.Default.Close,
            "Close",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    // Restart icon
    internal val restartIcon: @Composable () -> Unit = {
        // Restart carries its own description because, like the close icon, it has no text
        // beside it.
        TronIcon(
            Icons.Default.Refresh,
            "Restart",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    // "Next Level" button content
    internal val nextLevelLabel: @Composable RowScope.() -> Unit = {
        // The arrow is part of the string literal, so changing the label means editing this
        // text. Only the weight is set, which leaves size and colour to the surrounding text
        // style.
        Text("Next Level ➔", fontWeight = FontWeight.Bold)
    }

    // "Try Again" button content
    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        // Bold weight matches the Next Level label, so the two result buttons look the same.
        Text("Try Again", fontWeight = FontWeight.Bold)
    }
}
