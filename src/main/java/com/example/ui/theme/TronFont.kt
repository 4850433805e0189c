/*
 * Declares font families built from bundled resources. Compose picks the entry whose FontWeight
 * matches the weight a text style asks for.
 */
package com.example.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.example.R

/** Display family, bundled locally as font resources. */
val TronDisplayFontFamily = FontFamily(
    Font(R.font.tron_bold, FontWeight.Bold),
    Font(R.font.tron_semibold, FontWeight.SemiBold),
    Font(R.font.tron_medium, FontWeight.Medium),
    Font(R.font.tron_regular, FontWeight.Normal)
)

/** Label/status family, bundled locally as font resources. */
val TronLabelFontFamily = FontFamily(
    Font(R.font.tron_semibold, FontWeight.SemiBold),
    Font(R.font.tron_medium, FontWeight.Medium),
    Font(R.font.tron_regular, FontWeight.Normal)
)

/**
 * Registers one resource under four weights, so every weight renders with the same glyphs.
 */
val TronOrbitronFamily = FontFamily(
    Font(R.font.tron_orbitron, FontWeight.Bold),
    Font(R.font.tron_orbitron, FontWeight.SemiBold),
    Font(R.font.tron_orbitron, FontWeight.Medium),
    Font(R.font.tron_orbitron, FontWeight.Normal)
)
