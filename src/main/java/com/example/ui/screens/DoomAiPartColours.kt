/*
 * Four related colours that one page section uses together.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

internal data class DoomAiPartColours(
    val core: Color,
    val heading: Color,
    val figure: Color,
    val soft: Color,
)
