/*
 * Supplies one shared, data-free composable holding the empty-state message for work call
 * analytics.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.ui.theme.AppTokens

// Static composable lambdas for the work call analytics screen.
object ComposableSingletonsWorkCallAnalyticsKt {
    /**
     * The ColumnScope receiver lets it drop into a column slot; the single Text wraps by itself,
     * and onSurfaceVariant keeps it muted against the surface.
     */
    val workAnalyticsContent: @Composable (ColumnScope.() -> Unit) = {
            Text(
                "There are no calls to read yet. As soon as you make or take a " +
                    "call, this page will tell you when people pick up, how long " +
                    "you talk, and who you keep missing.",
                fontSize = AppTokens.Type.bodyMd,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } 
}
