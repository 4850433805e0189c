package com.example.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

/** A light brush with its placement and reach. */
private data class TronRadianceLight(val brush: Brush, val topLeft: Offset, val reach: Float)
