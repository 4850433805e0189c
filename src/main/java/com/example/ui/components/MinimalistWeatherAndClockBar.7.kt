/*
 * Renders a tappable weather readout as a Tron-styled plate. TronWeatherReadout hands its strings
 * and click handlers to TronReadoutPlate. TronReadoutPlate stacks a console-panel backdrop under a
 * content layer clipped to the same cut, and sizes both to the plate. The plate's press styling
 * and its click share one interaction source, and the default ripple is turned off. The location
 * line has its own click handler, separate from the plate's.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronSurface

// Exposes the rail energy color of a readout plate to semantics (e.g. for UI tests).
val TronPlateRailEnergy = SemanticsPropertyKey<Color>("TronPlateRailEnergy")

/**
 * Shared by the panel backdrop and the content clip, so the two outlines line up.
 */
val TronReadoutCut = 10.dp

private val TronTouchTarget = 48.dp

// Clickable Tron-styled plate: a console panel backdrop with the content clipped to the cut shape.
@Composable
private fun TronReadoutPlate(
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered so that the same source survives recomposition. The press state and clickable
    // both read it, so the press styling follows the real click interactions.
    val interactionSource = remember { MutableInteractionSource() }
    val pressState = rememberTronPressState(interactionSource)
    // Both children use matchParentSize, which does not size the parent. The plate's size
    // therefore comes from the caller's modifier, with a floor of 48dp height.
    Box(
        modifier = modifier
            .heightIn(min = TronTouchTarget)
            .testTag(tag)
            .semantics { this[TronPlateRailEnergy] = tronEnergy }
            .tronEnergyPress(pressState)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick() },
            ),
    ) {
        // Drawn first and unclipped, so it sits behind the content layer.
        Box(
            Modifier
                .matchParentSize()
                .tronConsolePanel(
                    tronSurface.copy(alpha = 0.92f),
                    tronGoldBright,
                    tronEnergy,
                    TronReadoutCut,
                    railEnergy = tronEnergy,
                ),
        )
        Box(Modifier.matchParentSize().clip(TronCutShape(TronReadoutCut))) {
            content()
        }
    }
}

@Composable
private fun TronWeatherReadout(
    temperature: String,
    condition: String,
    location: String,
    glyph: String,
    onClick: () -> Unit,
    onLocationClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TronReadoutPlate(
        onClick = onClick,
        tag = "tron_weather_plate",
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = glyph, color = tronEnergy)
            Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(text = condition, color = tronGoldBright)
                // This inner clickable handles taps on the location text, so those taps call
                // onLocationClick rather than the plate's onClick.
                Text(
                    text = location,
                    color = tronGoldBright.copy(alpha = 0.7f),
                    modifier = Modifier.clickable(onClick = onLocationClick),
                )
            }
            // Placed after the column, so the temperature sits at the row's end.
            Text(text = temperature, color = tronGoldBright)
        }
    }
}
