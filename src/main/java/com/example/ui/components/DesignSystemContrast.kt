/*
 * Pure ARGB arithmetic for choosing text colour and mixing colours. The channel getters feed
 * linearise, relativeLuminance weights the results, and contrastRatio compares two colours. Every
 * white-versus-ink decision goes through contrastRatio, and blend mixes the channels
 * independently.
 */
package com.example.ui.components

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The design system's contrast maths, kept free of Compose types so that deciding a colour is plain
 * ARGB arithmetic.
 *
 * WCAG contrast is the ratio of relative luminances: linearise each 8-bit channel, weight it by how
 * much of that channel the eye actually sees, then compare the two colours as
 * `(lighter + 0.05) / (darker + 0.05)`.
 */
object DesignSystemContrast {

    /** Pure white and dark ink, as raw ARGB. */
    const val WHITE_ARGB: Int = 0xFFFFFFFF.toInt()
    const val INK_ARGB: Int = 0xFF1B1B1F.toInt()

    /** The minimum WCAG contrast for body text. */
    const val MIN_TEXT_CONTRAST: Float = 4.5f

    /**
     * Masking with 0xFF after the shift keeps only the wanted byte, which discards the sign bits
     * that shr copies in for opaque (negative) colours.
     */
    fun red(argb: Int) = (argb shr 16) and 0xFF
    fun green(argb: Int) = (argb shr 8) and 0xFF
    fun blue(argb: Int) = argb and 0xFF

    /** Linearisation of one 8-bit channel into `[0f, 1f]`, as WCAG defines it. */
    private fun linearise(channel: Int): Float {
        val c = channel / 255f
        // 0.03928 splits the short linear dark segment from the 2.4-power curve; for example,
        // channel 255 gives c = 1 and (1.055 / 1.055)^2.4 = 1.
        return if (c <= 0.03928f) c / 12.92f else ((c + 0.055f) / 1.055f).pow(2.4f)
    }

    /** The perceptual brightness a contrast ratio is built from, from `0f` (black) to `1f` (white). */
    fun relativeLuminance(argb: Int): Float =
        0.2126f * linearise(red(argb)) +
            0.7152f * linearise(green(argb)) +
            0.0722f * linearise(blue(argb))

    /** WCAG ratio between two ARGB colours, between `1f` and `21f`, order-independent. */
    fun contrastRatio(firstArgb: Int, secondArgb: Int): Float {
        val first = relativeLuminance(firstArgb)
        val second = relativeLuminance(secondArgb)
        val lighter = max(first, second)
        val darker = min(first, second)
        // The 0.05 offset stops black's zero luminance from dividing by zero. White over black
        // gives 1.05 / 0.05 = 21, and equal colours give 1.
        return (lighter + 0.05f) / (darker + 0.05f)
    }

    /**
     * Whether white text reads at least as well as ink over [backgroundArgb]: true for white, false for ink.
     * Decided by contrast rather than a luminance threshold.
     */
    fun prefersLightText(backgroundArgb: Int): Boolean =
        contrastRatio(WHITE_ARGB, backgroundArgb) >= contrastRatio(INK_ARGB, backgroundArgb)

    /**
     * Whether white text (true) or ink (false) reads best across a whole gradient. It maximises the
     * *weakest* contrast over all stops rather than picking from the first stop. An empty palette
     * prefers white.
     */
    fun bestTextOnGradient(palette: List<Int>): Boolean {
        // This guard comes first so the folds never return their Float.MAX_VALUE seed.
        if (palette.isEmpty()) return true
        val worstLight = palette.fold(Float.MAX_VALUE) { best, c -> min(best, contrastRatio(WHITE_ARGB, c)) }
        val worstDark = palette.fold(Float.MAX_VALUE) { best, c -> min(best, contrastRatio(INK_ARGB, c)) }
        // A tie goes to white, as it does in prefersLightText.
        return worstLight >= worstDark
    }

    /** Avatar gradient palettes, as ARGB stops. */
    val AVATAR_PALETTES: List<List<Int>> = listOf(
        listOf(0xFF0A4C9B.toInt(), 0xFF4F46E5.toInt()),
        listOf(0xFF0F766E.toInt(), 0xFF0A4C9B.toInt()),
        listOf(0xFF1E7B34.toInt(), 0xFF0A4C9B.toInt()),
        listOf(0xFFA8550A.toInt(), 0xFF9F1239.toInt()),
        listOf(0xFF5B21B6.toInt(), 0xFF86198A.toInt()),
    )

    /** The lowest contrast [palette] gives [useLightText] across every one of its colours. */
    fun worstCaseContrast(palette: List<Int>, useLightText: Boolean): Float {
        // Here an empty palette reports 0f, whereas bestTextOnGradient answers true for one.
        if (palette.isEmpty()) return 0f
        val text = if (useLightText) WHITE_ARGB else INK_ARGB
        return palette.minOf { contrastRatio(text, it) }
    }

    /**
     * Linear interpolation from lo toward hi, rounded and clamped to a byte; for example, lo 0, hi
     * 255 and fraction 0.5 give 127.5, which rounds to 128.
     */
    private fun blendMix(fraction: Float, lo: Int, hi: Int): Int =
        (lo + (hi - lo) * fraction).roundToInt().coerceIn(0, 255)

    /**
     * [strength] of [tintArgb] laid over [baseArgb], channel by channel; the alpha of [baseArgb] is kept.
     */
    fun blend(baseArgb: Int, tintArgb: Int, strength: Float): Int {
        // Clamping means negative strengths leave the base unchanged, and strengths over 1 give
        // the plain tint.
        val fraction = strength.coerceIn(0f, 1f)
        // The tint's alpha is never read.
        val alpha = (baseArgb ushr 24) and 0xFF
        return (alpha shl 24) or
            (blendMix(fraction, red(baseArgb), red(tintArgb)) shl 16) or
            (blendMix(fraction, green(baseArgb), green(tintArgb)) shl 8) or
            blendMix(fraction, blue(baseArgb), blue(tintArgb))
    }
}
