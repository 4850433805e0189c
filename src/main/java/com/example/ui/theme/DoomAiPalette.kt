/*
 * Turns a surface color into a full hue scheme of ink ramp, chrome, accent and one series hue per
 * THE_FAMILY shade. Accent and series colors go through solved, which keeps a shade's hue and
 * saturation and moves only its luminance toward a 10.4 contrast ratio against a panel. Tron
 * values are built once from the fixed Tron surface, while ordinary schemes are rebuilt from each
 * Material ColorScheme passed in.
 */
package com.example.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlin.math.pow

/**
 * Derives ink ramps, chrome and series hues for a surface.
 */
object DoomAiPalette {

    /** Tron console scheme. */
    val tron: DoomAiHueScheme = buildDoomAiConsoleScheme()

    /** Section hues for Tron. */
    val tronSections: Map<DoomAiSection, DoomAiHue> = sectionsFor(TronSurface)

    /** Accent hue solved for the Tron surface. */
    val tronAccent: DoomAiHue = solved(DoomAiSolar, TronSurface)

    /** Ordinary scheme for the current Material theme. */
    @Composable
    fun ordinary(): DoomAiHueScheme = rememberDoomAiOrdinaryScheme()

    /** Ordinary scheme for an arbitrary Material scheme. */
    fun ordinarySchemeFor(scheme: ColorScheme): DoomAiHueScheme = buildDoomAiOrdinaryScheme(scheme)

    /** Section hues for the current ordinary scheme. */
    fun ordinarySections(scheme: DoomAiHueScheme): Map<DoomAiSection, DoomAiHue> =
        sectionsFor(scheme.surface)

    /** Ink ramp for any surface. */
    fun inkRampFor(panel: Color): DoomAiTextRamp = buildDoomAiTextRamp(panel, 38f, 0.45f)

    /** Section hues solved against a panel. */
    fun sectionsFor(panel: Color): Map<DoomAiSection, DoomAiHue> =
        THE_FAMILY.mapValues { (_, shade) -> solved(shade, panel) }

    /**
     * The dark test is strict, so a panel at exactly 0.5 luminance counts as light.
     */
    private fun solved(shade: DoomAiShade, panel: Color): DoomAiHue =
        doomAiHue(
            doomAiColorAtLuminance(
                hue = shade.hue,
                saturation = shade.saturation,
                targetLuminance = doomAiLuminanceForContrast(
                    panelLuminance = panel.luminance(),
                    contrast = 10.4f,
                    isDark = panel.luminance() < 0.5f
                )
            ),
            panel = panel
        )

    /**
     * Border and track are the ramp's caption color at alpha 0.38 and 0.18, so both follow the ink
     * ramp.
     */
    private fun buildDoomAiConsoleScheme(): DoomAiHueScheme {
        val panel = TronSurface
        val text = inkRampFor(panel)
        // Series follows THE_FAMILY's value order, and onAccent is a fixed dark ink at luminance
        // 0.03 rather than one derived from the accent.
        return DoomAiHueScheme(
            text = text,
            surface = panel,
            surfaceVariant = TronSurfaceVariant,
            border = text.caption.copy(alpha = 0.38f),
            track = text.caption.copy(alpha = 0.18f),
            accent = solved(DoomAiSolar, panel).core,
            onAccent = doomAiColorAtLuminance(38f, 0.6f, 0.03f),
            series = THE_FAMILY.values.map { solved(it, panel) }
        )
    }

    /**
     * Chrome comes straight from Material outline colors, and onAccent is derived from the solved
     * accent.
     */
    private fun buildDoomAiOrdinaryScheme(scheme: ColorScheme): DoomAiHueScheme {
        // Used only for the series hues and split at 0.5 background luminance.
        val panelIsDark = scheme.background.luminance() < 0.5f
        // Picks the darker field; for luminances 0.90 and 0.85 surfaceVariant wins, and a tie
        // keeps surface.
        val field = if (scheme.surface.luminance() <= scheme.surfaceVariant.luminance()) {
            scheme.surface
        } else {
            scheme.surfaceVariant
        }
        val text = buildDoomAiTextRamp(field, hue = 38f, saturation = 0.45f)
        // Series luminance targets surfaceVariant's luminance, while each hue is paired with field
        // as its panel.
        return DoomAiHueScheme(
            text = text,
            surface = scheme.surface,
            surfaceVariant = scheme.surfaceVariant,
            border = scheme.outline,
            track = scheme.outlineVariant,
            accent = solved(DoomAiSolar, field).core,
            onAccent = doomAiInkOn(solved(DoomAiSolar, field).core),
            series = THE_FAMILY.values.map { shade ->
                doomAiHue(
                    doomAiColorAtLuminance(
                        hue = shade.hue,
                        saturation = shade.saturation,
                        targetLuminance = doomAiLuminanceForContrast(
                            panelLuminance = scheme.surfaceVariant.luminance(),
                            contrast = 10.4f,
                            isDark = panelIsDark
                        )
                    ),
                    panel = field
                )
            }
        )
    }
}

/*
 * Builds the app's accent and text colors by solving for contrast instead of fixing tones. Each
 * section maps to a shade. doomAiHue and buildDoomAiTextRamp read a panel's luminance and turn
 * each target ratio into a luminance with doomAiLuminanceForContrast. doomAiColorAtLuminance then
 * bisects HSL lightness until the color reaches that luminance. Contrast is the WCAG ratio (L1 +
 * 0.05) / (L2 + 0.05), and rememberDoomAiOrdinaryScheme caches the scheme for each Material color
 * scheme.
 */
/**
 * Each shade fixes only a hue in degrees and a saturation; nothing here sets a lightness.
 */
internal val DoomAiSolar    = DoomAiShade(hue = 56f,  saturation = 0.98f)
private val DoomAiTangerine = DoomAiShade(hue = 26f,  saturation = 0.98f)
private val DoomAiPink      = DoomAiShade(hue = 320f, saturation = 0.95f)
private val DoomAiLime      = DoomAiShade(hue = 88f,  saturation = 0.96f)
private val DoomAiCyan      = DoomAiShade(hue = 200f, saturation = 0.95f)
private val DoomAiGreen     = DoomAiShade(hue = 122f, saturation = 0.94f)
private val DoomAiTeal      = DoomAiShade(hue = 170f, saturation = 0.94f)
private val DoomAiViolet    = DoomAiShade(hue = 282f, saturation = 0.95f)
private val DoomAiAzure     = DoomAiShade(hue = 234f, saturation = 0.96f)
private val DoomAiScarlet   = DoomAiShade(hue = 356f, saturation = 0.97f)

/** The family hue of each section. */
internal val THE_FAMILY: Map<DoomAiSection, DoomAiShade> = mapOf(
    DoomAiSection.HEADLINE to DoomAiSolar,
    DoomAiSection.VOLUME to DoomAiTangerine,
    DoomAiSection.CALLERS to DoomAiPink,
    DoomAiSection.TIMING to DoomAiLime,
    DoomAiSection.CHANNELS to DoomAiCyan,
    DoomAiSection.TREND to DoomAiGreen,
    DoomAiSection.OUTCOME to DoomAiTeal,
    DoomAiSection.BUSINESS to DoomAiViolet,
    DoomAiSection.BLOCKED to DoomAiAzure,
    DoomAiSection.SPAM to DoomAiScarlet,
)

/**
 * Linear blend from panel toward core: strength 0 gives the panel, 1 gives the core, and the
 * default 0.10 moves a tenth of the way.
 */
fun DoomAiHue.wash(panel: Color, strength: Float = 0.10f): Color =
    lerp(panel, core, strength)

@Composable
fun rememberDoomAiOrdinaryScheme(): DoomAiHueScheme {
    // Keying remember on the color scheme rebuilds the scheme only when the theme's colors change,
    // not on every recomposition.
    val base = MaterialTheme.colorScheme
    return remember(base) { DoomAiPalette.ordinarySchemeFor(base) }
}

/** Deep ink or pale ink on a fill — whichever holds more contrast on that fill. */
private fun doomAiInkOn(accent: Color): Color {
    val inkHue = 38f        // warm console ink
    val deepInk = doomAiColorAtLuminance(inkHue, 0.60f, 0.03f)
    val paleInk = doomAiColorAtLuminance(inkHue, 0.35f, 0.97f)
    // Deep ink sits near luminance 0.03 and pale ink near 0.97, and a tie goes to the deep ink.
    return if (doomAiContrast(deepInk, accent) >= doomAiContrast(paleInk, accent)) deepInk else paleInk
}

/** Contrast ratios against the panel:
 *    heading, figure, soft — the inks of a hue;
 *    title, body, caption — the reading tones of a text ramp. */
private const val HEADING_CONTRAST = 12.5f
private const val FIGURE_CONTRAST = 7.2f
private const val CONSOLE_INK_HUE = 38f
private const val CONSOLE_INK_SATURATION = 0.45f
private const val CORE_CONTRAST = 10.4f
private const val TITLE_CONTRAST = 15.0f
private const val BODY_CONTRAST = 6.4f
private const val CAPTION_CONTRAST = 5.6f
private const val SOFT_CONTRAST = 3.25f

/**
 * Hue is in degrees from 0 to 360, and saturation and lightness run from 0 to 1, as doomAiHsl
 * produces them.
 */
private data class DoomAiHsl(val hue: Float, val saturation: Float, val lightness: Float)

/**
 * Argument order does not matter, and the result runs from 1 for equal luminance to 21 for black
 * against white.
 */
private fun doomAiContrast(first: Color, second: Color): Float {
    val a = first.luminance()
    val b = second.luminance()
    return (maxOf(a, b) + 0.05f) / (minOf(a, b) + 0.05f)
}

private fun doomAiHue(core: Color, panel: Color): DoomAiHue {
    val source = doomAiHsl(core)
    val panelLuminance = panel.luminance()
    // Panels below luminance 0.5 count as dark, so their inks are solved lighter than the panel;
    // on other panels the inks are solved darker.
    val dark = panelLuminance < 0.5f
    // All inks keep the core's HSL hue and saturation and differ only in lightness; heading, at
    // 12.5, stands out most and soft, at 3.25, least.
    fun ink(contrastTarget: Float): Color = doomAiColorAtLuminance(
        hue = source.hue,
        saturation = source.saturation,
        targetLuminance = doomAiLuminanceForContrast(panelLuminance, contrastTarget, dark),
    )
    return DoomAiHue(
        core = core,
        heading = ink(HEADING_CONTRAST),
        figure = ink(FIGURE_CONTRAST),
        soft = ink(SOFT_CONTRAST),
    )
}

/**
 * Three reading tones held by contrast against this surface.
 */
private fun buildDoomAiTextRamp(panel: Color, hue: Float, saturation: Float): DoomAiTextRamp {
    val panelLuminance = panel.luminance()
    val dark = panelLuminance < 0.5f
    fun ink(target: Float): Color = doomAiColorAtLuminance(
        hue,
        saturation,
        doomAiLuminanceForContrast(panelLuminance, target, dark),
    )
    return DoomAiTextRamp(
        title = ink(TITLE_CONTRAST),
        body = ink(BODY_CONTRAST),
        caption = ink(CAPTION_CONTRAST),
    )
}

/**
 * The surface lifted by a touch of the core's hue. The blend runs in gamma
 * space and is rescaled to the surface's luminance, so the surface keeps its
 * brightness. Light surfaces are returned unchanged.
 */
fun doomAiPlatedSurface(surface: Color, core: Color, strength: Float): Color {
    if (surface.luminance() >= 0.5f) return surface
    val blended = Color(
        surface.red + (core.red - surface.red) * strength,
        surface.green + (core.green - surface.green) * strength,
        surface.blue + (core.blue - surface.blue) * strength,
    )
    val blendedLuminance = blended.luminance()
    // A black blend would make the scale below divide by zero, so the surface is returned as is.
    if (blendedLuminance <= 0f) return surface
    // Scaling every linear channel by this ratio scales luminance by the same ratio, which brings
    // the result back near the surface's luminance; a blend at 0.02 over a surface at 0.01 halves
    // each linear channel.
    val scale = surface.luminance() / blendedLuminance
    fun rescale(channel: Float): Float =
        doomAiChannelToSrgb(doomAiChannelToLinear(channel) * scale)
    return Color(rescale(blended.red), rescale(blended.green), rescale(blended.blue))
}

private fun doomAiChannelToLinear(value: Float): Float =
    if (value <= 0.03928f) value / 12.92f else ((value + 0.055f) / 1.055f).pow(2.4f)

private fun doomAiChannelToSrgb(value: Float): Float =
    if (value <= 0.0031308f) value * 12.92f else 1.055f * value.pow(1f / 2.4f) - 0.055f

internal fun doomAiLuminanceForContrast(
    panelLuminance: Float,
    contrast: Float,
    isDark: Boolean,
): Float {
    val panelContrast = panelLuminance + 0.05f
    // Inverts the contrast formula: on a panel of luminance 0, a ratio of 12.5 gives 0.05 × 12.5 −
    // 0.05 = 0.575, and on a white panel it gives 1.05 / 12.5 − 0.05 = 0.034.
    val target = if (isDark) panelContrast * contrast - 0.05f else panelContrast / contrast - 0.05f
    // Out-of-range targets are clamped, so a dark panel at 0.1 asked for 12.5 (a target of 1.825)
    // gets 1, and the ratio reached is then only 7.
    return target.coerceIn(0f, 1f)
}

internal fun doomAiColorAtLuminance(hue: Float, saturation: Float, targetLuminance: Float): Color {
    var low = 0f
    var high = 1f
    // Bisection on lightness works because luminance rises with HSL lightness when hue and
    // saturation stay fixed; 24 halvings narrow the range to about 6e-8.
    repeat(24) {
        val middle = (low + high) / 2f
        if (doomAiHslToColor(hue, saturation, middle).luminance() < targetLuminance) {
            low = middle
        } else {
            high = middle
        }
    }
    return doomAiHslToColor(hue, saturation, (low + high) / 2f)
}

private fun doomAiHsl(color: Color): DoomAiHsl {
    val max = maxOf(color.red, color.green, color.blue)
    val min = minOf(color.red, color.green, color.blue)
    val lightness = (max + min) / 2f
    // Grays have no hue, so hue and saturation are both reported as 0.
    if (max == min) return DoomAiHsl(0f, 0f, lightness)
    val delta = max - min
    val saturation = delta / when {
        lightness > 0.5f -> 2f - max - min
        else -> max + min
    }
    val hue = when (max) {
        // Adding 6 when green is below blue keeps red-dominant hues within 0 to 360 instead of
        // letting them go negative.
        color.red -> ((color.green - color.blue) / delta + if (color.green < color.blue) 6f else 0f) * 60f
        color.green -> ((color.blue - color.red) / delta + 2f) * 60f
        else -> ((color.red - color.green) / delta + 4f) * 60f
    }
    return DoomAiHsl(hue, saturation, lightness)
}

private fun doomAiHslToColor(hue: Float, saturation: Float, lightness: Float): Color {
    // Wraps any hue into 0 to 360, including negative ones: −30 becomes 330.
    val h = ((hue % 360f) + 360f) % 360f
    val chroma = (1f - kotlin.math.abs(2f * lightness - 1f)) * saturation
    val second = chroma * (1f - kotlin.math.abs((h / 60f) % 2f - 1f))
    // For example, hue 56, saturation 0.98 and lightness 0.5 give chroma 0.98, second about 0.915
    // and match 0.01, so the color is roughly (0.99, 0.925, 0.01).
    val match = lightness - chroma / 2f
    val (red, green, blue) = when {
        h < 60f -> Triple(chroma, second, 0f)
        h < 120f -> Triple(second, chroma, 0f)
        h < 180f -> Triple(0f, chroma, second)
        h < 240f -> Triple(0f, second, chroma)
        h < 300f -> Triple(second, 0f, chroma)
        else -> Triple(chroma, 0f, second)
    }
    return Color(red + match, green + match, blue + match)
}
