/*
 * Pairs each settings console accent color with an edge color from the theme.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

import com.example.ui.theme.tronBlue
import com.example.ui.theme.tronCyan
import com.example.ui.theme.tronCyanBright
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronOnline
import com.example.ui.theme.tronRed

private enum class SettingsConsoleAccent(val accent: Color, val edge: Color) {
    Cyan(tronCyan, tronCyanBright),
    Blue(tronBlue, tronCyanBright),
    Gold(tronGold, tronGoldBright),
    /**
     * Green and Red reuse their accent as the edge, while the other entries take a brighter edge
     * color, and Cyan and Blue share the same one.
     */
    Green(tronOnline, tronOnline),
    Red(tronRed, tronRed)
}
