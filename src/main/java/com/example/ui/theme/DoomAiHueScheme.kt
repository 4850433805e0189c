package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color scheme for a surface: ink ramp, chrome and series hues.
 */
data class DoomAiHueScheme(
    /** The ink ramp. */
    val text: DoomAiTextRamp,

    /** Well surface. */
    val surface: Color,

    /** Recessed surface. */
    val surfaceVariant: Color,

    /** Border color. */
    val border: Color,

    /** Track color. */
    val track: Color,

    /** Accent color, solved for the surface. */
    val accent: Color,

    /** Ink on solid accent. */
    val onAccent: Color,

    /** Series colors, one per family shade, solved. */
    val series: List<DoomAiHue>
)
