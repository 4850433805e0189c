/*
 * Turns the current theme mode string from LocalThemeMode, plus optional custom primary and
 * secondary colors, into brushes, colors and borders for call buttons, cards, search bars, filter
 * chips, backgrounds, avatars and in-call controls. Every function reads composition locals, so it
 * can only be called during composition. Mode checks ignore case, and the chromatic themes are
 * tested in a fixed order: cyberpunk, then gold, then Tron. Anything else falls back to
 * MaterialTheme colors or to null. The custom colors change only the call button brush and its
 * content color.
 */
package com.example.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Theme-dependent accents for the chromatic themes (CYBERPUNK, GOLD, TRON_AI) and custom color overrides.
 */
object WhoCallerThemeStyle {
    @Composable
    fun currentMode(): String = LocalThemeMode.current

    @Composable
    fun isCyberpunk(): Boolean = LocalThemeMode.current.equals("CYBERPUNK", ignoreCase = true)

    @Composable
    fun isGold(): Boolean = LocalThemeMode.current.equals("GOLD", ignoreCase = true)

    @Composable
    fun isTron(): Boolean = LocalThemeMode.current.equals("TRON_AI", ignoreCase = true)

    /**
     * This is true for a CUSTOM mode name, and also whenever a custom primary color is provided,
     * even if the mode names another theme.
     */
    @Composable
    fun isCustom(): Boolean = LocalThemeMode.current.equals("CUSTOM", ignoreCase = true) || LocalCustomPrimaryColor.current != null

    @Composable
    fun customPrimary(): Color? = LocalCustomPrimaryColor.current

    @Composable
    fun customSecondary(): Color? = LocalCustomSecondaryColor.current

    @Composable
    fun isDark(): Boolean {
        // The mode is upper-cased before matching. DARK and the three chromatic themes always
        // count as dark, and SYSTEM follows the device setting. Every other value counts as light,
        // including CUSTOM and unknown names.
        return when (LocalThemeMode.current.uppercase()) {
            "DARK", "TRON_AI", "CYBERPUNK", "GOLD" -> true
            "SYSTEM" -> isSystemInDarkTheme()
            else -> false
        }
    }

    /** Dark appearance of the current mode as decided by [resolveDarkAppearance]. */
    @Composable
    fun isEffectivelyDark(): Boolean = resolveDarkAppearance(
        LocalThemeMode.current,
        isSystemInDarkTheme(),
    )

    /**
     * Green-forward call button treatment for dark/system standards; keeps distinct skins for chromatic themes.
     */
    @Composable
    fun callButtonBrush(): Brush {
        // A custom primary color overrides every theme mode here, including the chromatic ones.
        val custom = LocalCustomPrimaryColor.current
        val customSec = LocalCustomSecondaryColor.current
        // If the secondary color is missing, the primary is used at both ends. For example,
        // primary P with no secondary gives a flat gradient [P, P].
        if (custom != null) return Brush.linearGradient(listOf(custom, customSec ?: custom))
        return when {
            isCyberpunk() -> BrushCyberCall
            isGold() -> BrushGoldCall
            isTron() -> BrushTronCall
            else -> Brush.linearGradient(listOf(GreenLight, GreenLight))
        }
    }

    @Composable
    fun callButtonContentColor(): Color {
        val custom = LocalCustomPrimaryColor.current
        // The text color is chosen for contrast. It is white when isColorDark reports the custom
        // primary as dark, and black otherwise.
        if (custom != null) return if (isColorDark(custom)) Color.White else Color.Black
        
        // The chromatic call skins all take black content, while the standard green button takes
        // white.
        return when {
            isCyberpunk() -> Color.Black
            isGold() -> Color.Black
            isTron() -> Color.Black
            else -> Color.White
        }
    }

    /**
     * True under the chromatic themes, whose dialogs draw a faint ("ghosted") outline.
     */
    @Composable
    fun ghostedBorder(): Boolean = isCyberpunk() || isGold() || isTron()

    /**
     * The one accent colour a dialog uses for its badge, icons and main button: the custom primary
     * when set, else the chromatic theme's signature colour, else the Material primary.
     */
    @Composable
    fun dialogAccent(): Color = LocalCustomPrimaryColor.current ?: when {
        isCyberpunk() -> CyberpunkCyan
        isGold() -> GoldPrimary
        isTron() -> TronGold
        else -> MaterialTheme.colorScheme.primary
    }

    /**
     * Call button brush for the second SIM.
     */
    @Composable
    fun sim2CallButtonBrush(): Brush = when {
        // Unlike callButtonBrush, this ignores custom colors. So a custom palette with no
        // chromatic mode still gets the indigo fill.
        isCyberpunk() -> BrushCyberCallSim2
        isGold() -> BrushGoldCallSim2
        isTron() -> BrushTronCallSim2
        else -> Brush.linearGradient(listOf(IndigoLight, IndigoLight))
    }

    /**
     * Themed card border; highlighted or flagged cards get a stronger border.
     */
    @Composable
    fun cardBorder(highlighted: Boolean = false, flagged: Boolean = false): BorderStroke? = when {
        // In each chromatic branch, flagged is tested before highlighted, so a card that is both
        // takes the flagged color. The width becomes 1.5dp if either flag is set, and a plain card
        // gets a faint 1dp border at 35% alpha.
        isCyberpunk() -> {
            val c = CyberpunkCyan
            BorderStroke(
                width = if (highlighted || flagged) 1.5.dp else 1.dp,
                color = when {
                    flagged -> CyberpunkMagenta
                    highlighted -> c
                    else -> c.copy(alpha = 0.35f)
                },
            )
        }
        isGold() -> {
            BorderStroke(
                width = if (highlighted || flagged) 1.5.dp else 1.dp,
                color = when {
                    // This is the same Color type as the import, written with its full name.
                    flagged -> androidx.compose.ui.graphics.Color(0xFFE0115F)
                    highlighted -> GoldPrimary
                    else -> GoldWarmBrass.copy(alpha = 0.35f)
                },
            )
        }
        isTron() -> {
            BorderStroke(
                width = if (highlighted || flagged) 1.5.dp else 1.dp,
                color = when {
                    flagged -> TronRed
                    highlighted -> TronGold
                    else -> TronGold.copy(alpha = 0.35f)
                },
            )
        }
        // Standard themes draw a border only for flagged or highlighted cards. That border is a
        // single semi-transparent pink, with no separate flagged color. Otherwise the result is
        // null, meaning no border.
        flagged || highlighted -> BorderStroke(1.dp, PinkLight.copy(alpha = 0.5f))
        else -> null
    }

    @Composable
    fun searchBarBorder(): BorderStroke? = when {
        // Tron uses a deeper red at higher opacity (0.75) than the other two themes (0.6).
        // Standard themes get null.
        isCyberpunk() -> BorderStroke(1.5.dp, CyberpunkCyan.copy(alpha = 0.6f))
        isGold() -> BorderStroke(1.5.dp, GoldWarmBrass.copy(alpha = 0.6f))
        isTron() -> BorderStroke(1.5.dp, TronRedDeep.copy(alpha = 0.75f))
        else -> null
    }

    @Composable
    fun searchBarBackground(): Color = when {
        isCyberpunk() -> CyberpunkSurface
        isGold() -> GoldSurface
        isTron() -> TronSurface
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    }

    @Composable
    fun filterChipEdge(selected: Boolean): Color = when {
        isCyberpunk() -> if (selected) CyberpunkCyan else CyberpunkCyan.copy(alpha = 0.25f)
        isGold() -> if (selected) GoldPrimary else GoldWarmBrass.copy(alpha = 0.25f)
        isTron() -> if (selected) TronGold else TronGold.copy(alpha = 0.30f)
        else -> if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    }

    @Composable
    fun filterChipBorder(selected: Boolean): BorderStroke = BorderStroke(1.dp, filterChipEdge(selected))

    @Composable
    fun filterChipContainer(selected: Boolean): Color = when {
        // A selected chromatic chip fills with the accent color. That is why filterChipContent
        // switches to a dark text color for selected chips.
        isCyberpunk() -> if (selected) CyberpunkCyan else CyberpunkSurfaceVariant
        isGold() -> if (selected) GoldPrimary else GoldSurfaceVariant
        isTron() -> if (selected) TronGold else TronSurfaceVariant
        else -> if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    }

    @Composable
    fun filterChipContent(selected: Boolean): Color = when {
        isCyberpunk() -> if (selected) Color.Black else CyberpunkCyan
        isGold() -> if (selected) Color.Black else GoldWarmBrass
        // Tron's selected text uses a fixed near-black color instead of pure black.
        isTron() -> if (selected) Color(0xFF1A1000) else TronGoldBright
        else -> if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
    }

    /**
     * Outer background brush for the chromatic themes; null for the standard themes.
     */
    @Composable
    fun backgroundBrush(): Brush? = when {
        // The stops at 0, 0.35, 0.7 and 1 begin and end on CyberpunkDeepSpace, so the top and
        // bottom edges share one color.
        isCyberpunk() -> Brush.verticalGradient(
            0f to CyberpunkDeepSpace,
            0.35f to CyberpunkBackground,
            0.7f to Color(0xFF0A0D1A),
            1f to CyberpunkDeepSpace,
        )
        // Gold follows the same pattern with stops at 0, 0.4, 0.75 and 1, bounded by GoldObsidian.
        isGold() -> Brush.verticalGradient(
            0f to GoldObsidian,
            0.4f to GoldBackground,
            0.75f to Color(0xFF0D0B08),
            1f to GoldObsidian,
        )
        isTron() -> BrushTronBackdrop
        else -> null
    }

    @Composable
    fun avatarGlowColor(): Color? = when {
        isCyberpunk() -> CyberpunkCyan
        isGold() -> GoldPrimary
        isTron() -> TronGold
        else -> null
    }

    @Composable
    fun avatarGlowColorSecondary(): Color? = when {
        isCyberpunk() -> CyberpunkRed
        isGold() -> GoldWarmBrass
        isTron() -> TronRedWash
        else -> null
    }

    @Composable
    fun hangupColor(): Color = when {
        isCyberpunk() -> CyberpunkRed
        isGold() -> Color(0xFFB00020)
        isTron() -> TronRed
        else -> DangerLight
    }

    @Composable
    fun answerButtonBrush(): Brush = when {
        isCyberpunk() -> BrushCyberCyanBlue
        isGold() -> BrushGoldCall
        isTron() -> BrushTronCall
        else -> Brush.linearGradient(listOf(GreenLight, GreenLight))
    }

    /** Surface color of in-call action buttons. */
    @Composable
    fun inCallActionSurface(active: Boolean): Color = when {
        // Active buttons use each theme's container color, and inactive ones use its surface
        // variant.
        isCyberpunk() -> if (active) CyberpunkContainer else CyberpunkSurfaceVariant
        isGold() -> if (active) GoldContainer else GoldSurfaceVariant
        isTron() -> if (active) TronContainer else TronSurfaceVariant
        else -> if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    }

    @Composable
    fun inCallActionContentColor(active: Boolean): Color = when {
        isCyberpunk() -> if (active) CyberpunkCyan else CyberpunkTextSecondary
        isGold() -> if (active) GoldPrimary else GoldTextSecondary
        isTron() -> if (active) TronCyan else TronTextSecondary
        else -> if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    }
}
