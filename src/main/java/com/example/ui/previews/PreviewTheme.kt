/*
 * Wraps preview content in WhoCallerTheme with dynamicColor forced off; themeMode becomes "DARK"
 * or "LIGHT" from darkTheme unless a caller passes it separately.
 */
package com.example.ui.previews

import androidx.compose.runtime.Composable
import com.example.ui.theme.WhoCallerTheme

/**
 * Common theme wrapper so every preview renders inside `WhoCallerTheme`.
 */
@Composable
fun PreviewTheme(
    darkTheme: Boolean = false,
    themeMode: String = if (darkTheme) "DARK" else "LIGHT",
    content: @Composable () -> Unit
) {
    WhoCallerTheme(
        darkTheme = darkTheme,
        dynamicColor = false,
        themeMode = themeMode,
        content = content
    )
}
