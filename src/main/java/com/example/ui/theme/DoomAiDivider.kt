/*
 * The hairline rule between rows inside a Doom AI analytics section, drawn in the border colour of
 * the scheme the section uses: the fixed Tron console scheme under Tron, else the one built from
 * the current Material colours.
 */
package com.example.ui.theme

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun DoomAiDivider(modifier: Modifier = Modifier) {
    val scheme = if (WhoCallerThemeStyle.isTron()) DoomAiPalette.tron else rememberDoomAiOrdinaryScheme()
    HorizontalDivider(modifier = modifier, thickness = AppTokens.Stroke.hairline, color = scheme.border)
}
