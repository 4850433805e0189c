/*
 * Defines five fixed colour pairs, each with a dp size and a fraction, and groups them into lists;
 * console is an alias of core, so both names refer to the same list.
 */
package com.example.ui.components

import androidx.compose.ui.unit.dp
import com.example.ui.theme.tronBlue
import com.example.ui.theme.tronCyanBright
import com.example.ui.theme.tronGreenBright
import com.example.ui.theme.tronOnline
import com.example.ui.theme.tronOrangeBright
import com.example.ui.theme.tronRedDeep
import com.example.ui.theme.tronRedWash

/**
 * Canonical TRON energy pairs and the sets of them used by surfaces.
 */
object TronRadiance {
    /**
     * Yellow alone takes the full fraction 1f; the other pairs step down to 0.30f for green.
     */
    val yellow = TronEnergyPair(tronEnergy, tronEnergyBright, 120.dp, 1f)
    val orange = TronEnergyPair(tronEnergyDeep, tronOrangeBright, 200.dp, 0.62f)
    val blue = TronEnergyPair(tronBlue, tronCyanBright, 280.dp, 0.58f)
    /**
     * Red is left out of ambient, so deck is the only list that carries it.
     */
    val red = TronEnergyPair(tronRedDeep, tronRedWash, 90.dp, 0.46f)
    val green = TronEnergyPair(tronOnline, tronGreenBright, 64.dp, 0.30f)

    /** Yellow and orange. */
    val core = listOf(yellow, orange)

    /** Console tiles share the core pairs. */
    val console = core

    /** All five pairs. */
    val deck = listOf(yellow, orange, blue, red, green)

    /** Every pair except red. */
    val ambient = listOf(yellow, orange, blue, green)
}
