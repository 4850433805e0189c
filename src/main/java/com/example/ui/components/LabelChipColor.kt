/*
 * Picks a label chip color as an ARGB Long. resolve prefers a parsable saved hex, passed through
 * darkenForWhiteText, and otherwise hashes the label into the fixed palette. The darkening path
 * uses the WCAG luminance and contrast helpers and binary-searches a brightness scale until white
 * text reaches the contrast floor.
 */
package com.example.ui.components

import java.util.zip.CRC32
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Chip colors for labels: a saved hex color (darkened until white text on it
 * reaches [MINIMUM_CONTRAST]) or a stable pick from [STRONG_PALETTE] hashed from
 * the label.
 */
object LabelChipColor {

    /** A deliberately deep/strong palette so every swatch reads well under a white label. */
    val STRONG_PALETTE: List<Long> = listOf(
        0xFFD82323, 0xFF9F1A1A, 0xFFA35E1A, 0xFF653B10,
        0xFF737313, 0xFF3A3A0A, 0xFF487C14, 0xFF27430B,
        0xFF158115, 0xFF0C480C, 0xFF157F4A, 0xFF0B4629,
        0xFF147B7C, 0xFF0B4242, 0xFF2070C2, 0xFF164F88,
        0xFF5D5DE5, 0xFF2323D8, 0xFF9345E1, 0xFF6F1FC0,
        0xFFC01FC0, 0xFF871687, 0xFFD02279, 0xFF971958,
    )

    /** WCAG contrast floor for white text on the chip fill. */
    const val MINIMUM_CONTRAST: Double = 5.0
    /** Opaque white, the text color on chips. */
    const val TEXT_ON_LABEL: Long = 0xFFFFFFFF

    /**
     * Resolve the chip color for a label. A parsable [savedHex] wins (darkened if
     * too light for white text); otherwise the palette color for [label].
     */
    fun resolve(label: String, savedHex: String? = null): Long {
        // A saved eight-digit color loses its alpha here, since darkenForWhiteText always returns
        // an opaque value.
        parseHex(savedHex)?.let { return darkenForWhiteText(it) }
        return paletteColorFor(label)
    }

    /**
     * Stable palette pick for [label]. A blank label maps to the first swatch;
     * otherwise the CRC32 of the trimmed, lowercased label picks the swatch.
     */
    fun paletteColorFor(label: String): Long {
        // Trimming and lowercasing make " Work" and "work" share a swatch.
        val k = label.trim().lowercase()
        if (k.isEmpty()) return STRONG_PALETTE.first()
        val crc = CRC32().apply { update(k.toByteArray(Charsets.UTF_8)) }
        // CRC32 values are non-negative Longs below 2^32, so the remainder is always a valid index
        // from 0 to 23.
        return STRONG_PALETTE[(crc.value % STRONG_PALETTE.size).toInt()]
    }

    /** Parse `#RRGGBB` / `#AARRGGBB` / `#RGB` (case-insensitive) to an ARGB Long
     *  (the RGB forms made opaque), or null on any malformed/blank input. Never throws. */
    fun parseHex(hex: String?): Long? {
        val s = hex?.trim()?.removePrefix("#") ?: return null
        if (s.isEmpty()) return null
        return when (s.length) {
            // toLongOrNull returns null for non-hex characters, which gives the null result.
            6 -> s.toLongOrNull(16)?.let { 0xFF000000L or it }   // RRGGBB
            8 -> s.toLongOrNull(16)                              // AARRGGBB
            3 -> {
                // #RGB expanded nibble-wise → opaque RRGGBB
                val r = s[0].digitToIntOrNull(16) ?: return null
                val g = s[1].digitToIntOrNull(16) ?: return null
                val b = s[2].digitToIntOrNull(16) ?: return null
                // Multiplying each nibble by 17 repeats the digit, so "F80" becomes 0xFFFF8800.
                0xFF000000L or ((r * 17).toLong() shl 16) or
                    ((g * 17).toLong() shl 8) or (b * 17).toLong()
            }
            else -> null
        }
    }

    /** sRGB channel → linear-light, per WCAG 2.x. */
    private fun channelLuminance(c8: Int): Double {
        val c = c8 / 255.0
        // Below the 0.03928 cut the curve is linear; channel 255 gives 1.0 and channel 0 gives 0.
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    /** WCAG 2.x relative luminance of an opaque ARGB Long. */
    fun relativeLuminance(argb: Long): Double {
        val r = channelLuminance(((argb shr 16) and 0xFF).toInt())
        val g = channelLuminance(((argb shr 8) and 0xFF).toInt())
        val b = channelLuminance((argb and 0xFF).toInt())
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** WCAG contrast ratio of white text over [argb] (1.0 .. 21.0). */
    fun contrastWithWhite(argb: Long): Double {
        val L = relativeLuminance(argb)
        // White has luminance 1, so the ratio runs from 1.0 on white to 21.0 on black, and a ratio
        // of 5 needs a luminance of at most 0.16.
        return (1.0 + 0.05) / (L + 0.05)
    }

    /**
     * If white text on [argb] is below [MINIMUM_CONTRAST], return a darkened version
     * (channels scaled down) that meets it; otherwise return [argb] made opaque.
     * Opaque in/out. Binary-searches the scale factor over a fixed 24 iterations.
     */
    fun darkenForWhiteText(argb: Long): Long {
        val base = argb or 0xFF000000L
        // Alpha is forced to full first, since the luminance math reads only the RGB channels.
        if (contrastWithWhite(base) >= MINIMUM_CONTRAST) return base
        // The search keeps lo at a factor known to pass. Factor 0 gives black with contrast 21,
        // and darker scales only raise contrast, so the result is the brightest passing scale to
        // within 2^-24.
        var lo = 0.0
        var hi = 1.0
        repeat(24) { // 24 halvings → enough precision, bounded work
            val mid = (lo + hi) / 2.0
            if (contrastWithWhite(scale(base, mid)) >= MINIMUM_CONTRAST) lo = mid else hi = mid
        }
        return scale(base, lo)
    }

    private fun scale(argb: Long, factor: Double): Long {
        val a = (0xFF000000L)
        // Channels are rounded, not truncated, so 255 at factor 0.5 gives 128.
        val r = (((argb shr 16) and 0xFF) * factor).roundToInt().coerceIn(0, 255).toLong()
        val g = (((argb shr 8) and 0xFF) * factor).roundToInt().coerceIn(0, 255).toLong()
        val b = ((argb and 0xFF) * factor).roundToInt().coerceIn(0, 255).toLong()
        return a or (r shl 16) or (g shl 8) or b
    }
}
