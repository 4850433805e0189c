/*
 * Exposes the system-bar insets, plus a modifier that pads content by them so it stays clear of
 * the status and navigation bars.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Content padding that keeps text, buttons, and gestures out of the device status
 * bar (top) and gesture handle / navigation bar (bottom).
 */
object EdgeToEdgeInsets {
    val content: WindowInsets
        @Composable
        get() = WindowInsets.systemBars
}

/**
 * Reads the insets through the composable getter, so it can only be called during composition.
 */
@Composable
fun Modifier.keepClearOfSystemBars(): Modifier =
    windowInsetsPadding(EdgeToEdgeInsets.content)
