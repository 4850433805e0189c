/*
 * Builds the console text styles used across the UI. Each public property is a composable getter
 * that reads WhoCallerThemeStyle.isTron on every access. It hands a fixed family, weight, size
 * token, line height and tracking to one private factory, which swaps in the plain fallback when
 * the Tron style is off.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Tron console type ramp. Orbitron for numeric / identity display, the label
 * and display families for utility copy. Outside the Tron style it falls back
 * to the sans-serif family with no letter spacing.
 */
object TronType {

    /**
     * Weight, size and line height pass through unchanged in both modes, so turning the style off
     * keeps the same vertical rhythm; only the family and the tracking are replaced.
     */
    private fun consoleStyle(
        tron: Boolean,
        family: FontFamily,
        weight: FontWeight,
        size: TextUnit,
        lineHeight: TextUnit,
        letterSpacing: TextUnit,
    ): TextStyle = TextStyle(
        fontFamily = if (tron) family else androidx.compose.ui.text.font.FontFamily.SansSerif,
        fontWeight = weight,
        fontSize = size,
        lineHeight = lineHeight,
        letterSpacing = if (tron) letterSpacing else 0.sp,
    )

    /**
     * The negative tracking of -0.8sp pulls the bold digits closer together at display size; with
     * the style off it becomes 0sp.
     */
    val displayNumber: TextStyle
        @Composable get() = consoleStyle(
            WhoCallerThemeStyle.isTron(),
            TronOrbitronFamily, FontWeight.Bold,
            AppTokens.Type.display, lineHeight = 34.sp, letterSpacing = (-0.8).sp,
        )

    val displayName: TextStyle
        @Composable get() = consoleStyle(
            WhoCallerThemeStyle.isTron(),
            TronOrbitronFamily, FontWeight.Bold,
            AppTokens.Type.titleMd, lineHeight = 24.sp, letterSpacing = 0.sp,
        )

    val meta: TextStyle
        @Composable get() = consoleStyle(
            WhoCallerThemeStyle.isTron(),
            TronDisplayFontFamily, FontWeight.Medium,
            AppTokens.Type.bodyMd, lineHeight = 20.sp, letterSpacing = 0.2.sp,
        )

    val body: TextStyle
        @Composable get() = consoleStyle(
            WhoCallerThemeStyle.isTron(),
            TronDisplayFontFamily, FontWeight.Normal,
            AppTokens.Type.bodyLg, lineHeight = 22.sp, letterSpacing = 0.2.sp,
        )

    /**
     * At 1.6sp this has the widest tracking of the set, with hudCaption at 1.4sp for the smaller
     * micro size.
     */
    val hudLabel: TextStyle
        @Composable get() = consoleStyle(
            WhoCallerThemeStyle.isTron(),
            TronLabelFontFamily, FontWeight.SemiBold,
            AppTokens.Type.labelMd, lineHeight = 16.sp, letterSpacing = 1.6.sp,
        )

    val hudCaption: TextStyle
        @Composable get() = consoleStyle(
            WhoCallerThemeStyle.isTron(),
            TronLabelFontFamily, FontWeight.SemiBold,
            AppTokens.Type.micro, lineHeight = 13.sp, letterSpacing = 1.4.sp,
        )
}
