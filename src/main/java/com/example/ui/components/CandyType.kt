/*
 * Defines six candy kinds, each with an emoji, a name, a main colour and an accent colour, and can
 * pick one at random.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color

import kotlin.random.Random

enum class CandyType(val emoji: String, val label: String, val primaryColor: Color, val accentColor: Color) {
    STRAWBERRY("🍓", "Strawberry", Color(0xFFEF4444), Color(0xFFFCA5A5)),
    ORANGE("🍊", "Orange", Color(0xFFF97316), Color(0xFFFDBA74)),
    LEMON("🍋", "Lemon", Color(0xFFEAB308), Color(0xFFFEF08A)),
    MINT("🍏", "Mint", Color(0xFF10B981), Color(0xFF6EE7B7)),
    BERRY("🫐", "Berry", Color(0xFF3B82F6), Color(0xFF93C5FD)),
    GRAPE("🍇", "Grape", Color(0xFFA855F7), Color(0xFFD8B4FE));

    companion object {
        /**
         * The index runs from 0 up to entries.size minus one, so each of the six kinds has a
         * one-in-six chance.
         */
        fun random(): CandyType = entries[Random.nextInt(entries.size)]
    }
}
