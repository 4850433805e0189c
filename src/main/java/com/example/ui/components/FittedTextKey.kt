package com.example.ui.components

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/** Identity for one fit measurement; any change forces a fresh measurement. */
internal data class FittedTextKey(
    val texts: List<String>,
    val base: TextStyle,
    val limitPx: Float,
    val density: Float,
    val fontScale: Float,
    val floorSp: Float,
    val measureWeight: FontWeight?,
)
