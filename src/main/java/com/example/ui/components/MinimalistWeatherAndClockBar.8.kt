/*
 * Renders a compact weather readout: a glyph, a value, a caption and a location button in one row,
 * with an optional detail line beneath it. The plate records its own width in state after padding
 * and uses it to size the caption slot. The glyph and value slots, the gaps and the button budget
 * are fixed. On first composition the width is still zero, so the caption starts at its minimum
 * slot and widens once the measured size triggers recomposition.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronType
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextSecondary

/**
 * Width reserved for the location button when the caption slot is computed. The button itself is
 * drawn with size 14.dp.
 */
private val TronTouchTarget = 48.dp
private val TronWeatherGlyphSlot = 20.dp
private val TronWeatherTempSlot = 28.dp
/**
 * Floor for the caption slot. On narrow plates the caption keeps this width even when the
 * arithmetic gives less.
 */
private val TronCitySlotMin = 44.dp

// Readout plate content: a weather glyph, a value, a caption, a location button
// and an optional detail line, laid out in a box that tracks its own width.
@Composable
private fun TronWeatherReadoutPlate(
    value: String,
    caption: String,
    detail: String,
    onLocationClick: () -> Unit,
    glyph: String,
) {
    val density = LocalDensity.current
    // Starts at 0.dp, so the caption falls back to TronCitySlotMin until onSizeChanged reports a
    // real width.
    var argW by remember { mutableStateOf(0.dp) }
    Box(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp)
            .onSizeChanged { s ->
                argW = with(density) { s.width.toDp() }
            },
    ) {
        val slotCaption = argW
        val slotTemp = TronWeatherTempSlot
        // Three 4.dp spacers sit between the four row items. Example: a measured width of 160.dp
        // gives 160 - 20 - 28 - 48 - 12 = 52.dp for the caption. A width of 100.dp gives -8.dp,
        // which is raised to 44.dp.
        val rowGaps = 4.dp * 3
        // The caption gets whatever width the glyph, value, button and gaps leave over.
        val slotCity =
            (slotCaption - TronWeatherGlyphSlot - slotTemp - TronTouchTarget - rowGaps).coerceAtLeast(TronCitySlotMin)
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(TronWeatherGlyphSlot)
                        .tronEnergyGlow(tronEnergy, maxAlpha = 0.90f),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(glyph, fontSize = 13.sp)
                }
                Spacer(Modifier.width(4.dp))
                TronNeonText(
                    text       = value,
                    modifier   = Modifier.width(slotTemp),
                    color      = tronText,
                    glowColor  = tronEnergy,
                    textStyle  = TronFittedLabel(
                        text      = value,
                        baseStyle = TronType.meta,
                        maxWidth  = slotTemp,
                    ),
                    glowRadius = 6.dp,
                )
                Spacer(Modifier.width(4.dp))
                TronNeonText(
                    text       = caption,
                    modifier   = Modifier.width(slotCity),
                    color      = tronTextSecondary,
                    glowColor  = tronEnergy,
                    textStyle  = TronFittedLabel(
                        text      = caption,
                        baseStyle = TronType.hudCaption,
                        maxWidth  = slotCity,
                    ),
                    glowRadius = 5.dp,
                )
                Spacer(Modifier.width(4.dp))
                TronIconButton(
                    onClick     = onLocationClick,
                    icon        = Icons.Default.LocationOn,
                    description = "GPS Location",
                    tint        = tronGoldBright,
                    size        = 14.dp,
                )
            }
            // The detail line and its spacer appear only when the text has non-whitespace
            // characters. Otherwise the row takes the full height.
            if (detail.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                TronNeonText(
                    text      = detail,
                    modifier  = Modifier.padding(start = 10.dp),
                    color     = tronTextSecondary,
                    glowColor = tronEnergy,
                    textStyle = TronType.hudCaption,
                    glowRadius = 4.dp
                )
            }
        }
    }
}
