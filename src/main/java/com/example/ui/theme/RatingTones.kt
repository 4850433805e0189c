/*
 * Defines four rating-band palettes, each as a light and a dark RatingTone, and exposes one
 * composable getter per band that returns the variant matching
 * WhoCallerThemeStyle.isEffectivelyDark(). The palette values are private, so callers reach them
 * only through these getters.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ─── Palettes per rating band, each with a dark and a light variant ─────────

/** Palette for one rating band. */
data class RatingTone(
    val accent: Color,
    val onAccent: Color,
    val avatarBg: Color,
    val avatarFg: Color,
)

/**
 * Colors bind positionally to accent, onAccent, avatarBg and avatarFg, so reordering them swaps
 * roles silently; every tone below uses the same order.
 */
private val DangerToneLight = RatingTone(
    Color(0xFFFEE2E2),
    Color(0xFFEF4444),
    Color(0xFF991B1B),
    Color(0xFFDC2626),
)

private val DangerToneDark = RatingTone(
    Color(0xFF3A0F0F),
    Color(0xFFEF4444),
    Color(0xFFFFB5B0),
    Color(0xFFF87171),
)

private val WelcomeToneLight = RatingTone(
    Color(0xFFECFDF5),
    Color(0xFF10B981),
    Color(0xFF065F46),
    Color(0xFF059669),
)

private val WelcomeToneDark = RatingTone(
    Color(0xFF0E2E1F),
    Color(0xFF10B981),
    Color(0xFFB5F0CC),
    Color(0xFF4ADE80),
)

private val OrdinaryToneLight = RatingTone(
    Color(0xFFEFF6FF),
    Color(0xFF3B82F6),
    Color(0xFF1E40AF),
    Color(0xFF2563EB),
)

private val OrdinaryToneDark = RatingTone(
    Color(0xFF0F2944),
    Color(0xFF3B82F6),
    Color(0xFFBFE0FF),
    Color(0xFF38BDF8),
)

private val LowToneLight = RatingTone(
    Color(0xFFFFFBEB),
    Color(0xFFF59E0B),
    Color(0xFF92400E),
    Color(0xFFD97706),
)

/**
 * Unlike the other bands, this dark variant reuses one color for onAccent and avatarFg, and its
 * onAccent differs from the light variant's.
 */
private val LowToneDark = RatingTone(
    Color(0xFF452205),
    Color(0xFFFBBF24),
    Color(0xFFFDE68A),
    Color(0xFFFBBF24),
)

/**
 * Resolve the correct tone for the current theme (dark vs light).
 */
@Composable
private fun pickTone(darkTone: RatingTone, lightTone: RatingTone): RatingTone =
    if (WhoCallerThemeStyle.isEffectivelyDark()) darkTone else lightTone

/**
 * The dark-or-light choice is made on each call, so the getter must run in composable code and
 * reflects the dark state at that moment.
 */
@Composable
fun ratingToneDanger(): RatingTone = pickTone(DangerToneDark, DangerToneLight)

@Composable
fun ratingToneWelcome(): RatingTone = pickTone(WelcomeToneDark, WelcomeToneLight)

@Composable
fun ratingToneOrdinary(): RatingTone = pickTone(OrdinaryToneDark, OrdinaryToneLight)

@Composable
fun ratingToneLow(): RatingTone = pickTone(LowToneDark, LowToneLight)
