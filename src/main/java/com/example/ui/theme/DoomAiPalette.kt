/*
 * Turns a surface color into a full hue scheme of ink ramp, chrome, accent and one series hue per
 * THE_FAMILY shade. Accent and series colors go through solved, which keeps a shade's hue and
 * saturation and moves only its luminance toward a 10.4 contrast ratio against a panel. Tron
 * values are built once from the fixed Tron surface, while ordinary schemes are rebuilt from each
 * Material ColorScheme passed in.
 */
package com.example.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Derives ink ramps, chrome and series hues for a surface.
 */
object DoomAiPalette {

    /** Tron console scheme. */
    val tron: DoomAiHueScheme = buildDoomAiConsoleScheme()

    /** Section hues for Tron. */
    val tronSections: Map<DoomAiSection, DoomAiHue> = sectionsFor(tronSurface)

    /** Accent hue solved for the Tron surface. */
    val tronAccent: DoomAiHue = solved(DoomAiSolar, tronSurface)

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
                luminance = doomAiLuminanceForContrast(
                    panelLuminance = panel.luminance(),
                    ratio = 10.4f,
                    panelIsDark = panel.luminance() < 0.5f
                )
            ),
            panel = panel
        )

    /**
     * Border and track are the ramp's caption color at alpha 0.38 and 0.18, so both follow the ink
     * ramp.
     */
    private fun buildDoomAiConsoleScheme(): DoomAiHueScheme {
        val panel = tronSurface
        val text = inkRampFor(panel)
        // Series follows THE_FAMILY's value order, and onAccent is a fixed dark ink at luminance
        // 0.03 rather than one derived from the accent.
        return DoomAiHueScheme(
            text = text,
            surface = panel,
            surfaceVariant = tronSurfaceVariant,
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
                        luminance = doomAiLuminanceForContrast(
                            panelLuminance = scheme.surfaceVariant.luminance(),
                            ratio = 10.4f,
                            panelIsDark = panelIsDark
                        )
                    ),
                    panel = field
                )
            }
        )
    }
}
