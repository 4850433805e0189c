package com.example.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * A hue's color roles; [soft] defaults to [core].
 */
@Immutable
data class DoomAiHue(
    val core: Color,
    val heading: Color,
    val figure: Color,
    val soft: Color = core,
)
