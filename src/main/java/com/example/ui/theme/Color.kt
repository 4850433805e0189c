/*
 * Defines the app's colour tokens and gradient brushes as immutable top-level values for several
 * looks: light, dark, cyberpunk, gold and Tron. Each Color is built from a 0xAARRGGBB long, so the
 * first byte after 0x is alpha. Gradient lists are wrapped in Brush objects that are created once,
 * when the file's properties are initialized, and then shared by every composition. Properties are
 * initialized in declaration order, so a brush must stay below the colours and lists it reads.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Light
val BackgroundLight = Color(0xFFFBFBFD)
/**
 * Every light token here is fully opaque (alpha FF), so surfaces and text stack without showing
 * what lies beneath.
 */
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFF5F5F7)
val SurfaceTintLight = Color(0xFFFFFFFF)
val TextLight = Color(0xFF1D1D1F)
val TextSecondaryLight = Color(0xFF6E6E73)
val SeparatorLight = Color(0xFFD2D2D7)
val SeparatorSoftLight = Color(0xFFE5E5EA)

/**
 * Each accent is paired with a pale Container colour meant to sit behind content drawn in that
 * accent.
 */
val BlueLight = Color(0xFF0071E3)
val BlueDarkLight = Color(0xFF0050A0)
val BlueContainerLight = Color(0xFFE5F1FE)
val GreenLight = Color(0xFF34C759)
val GreenContainerLight = Color(0xFFE8F8EE)
val OrangeLight = Color(0xFFFF9500)
val OrangeContainerLight = Color(0xFFFFF1E0)
val IndigoLight = Color(0xFF5856D6)
val IndigoContainerLight = Color(0xFFEEEEFB)
val PinkLight = Color(0xFFFF2D55)

// Video Action & CRM Brand Accents (Light-Mode)
val VideoActionPurple = Color(0xFF8B5CF6)
val VideoActionOrange = Color(0xFFEA580C)
val CrmBlue = Color(0xFF0284C7)
val CrmGreen = Color(0xFF059669)
val WhatsAppGreen = Color(0xFF25D366)
val BusinessTeal = Color(0xFF0D9488)
val YellowLight = Color(0xFFFFCC00)
val YellowContainerLight = Color(0xFFFFFBEB)
val WarningContainerLight = Color(0xFFFFF1E0)
val DangerLight = Color(0xFFFF3B30)
val OnDangerLight = Color(0xFFFFFFFF)
val DangerContainerLight = Color(0xFFFFE8E5)
val OnDangerContainerLight = Color(0xFF410001)
val OnBlueLight = Color(0xFFFFFFFF)

/** Call-status colours for agenda and call rows: ringing amber, answered green, missed red. */
object AppColors {
    val statusRinging = OrangeLight
    val statusAnswered = GreenLight
    val statusMissed = DangerLight
    /** The highlight tone for an entry that is neither family nor flagged. */
    val toneHi = IndigoLight
}

/**
 * Pill tokens come in background/text pairs, and each pair should be changed together so the text
 * stays readable. Several backgrounds repeat the Container values above as separate literals, so
 * editing one does not update the other.
 */
val OnBlueContainerLight = Color(0xFF003871)
val PillNeutralLight = Color(0xFFF5F5F7)
val PillNeutralTextLight = Color(0xFF6E6E73)
val PillSuccessLight = Color(0xFFE8F8EE)
val PillSuccessTextLight = Color(0xFF248A3D)
val PillWarningLight = Color(0xFFFFF1E0)
val PillWarningTextLight = Color(0xFFB85A00)
val PillDangerLight = Color(0xFFFFE8E5)
val PillDangerTextLight = Color(0xFFC93400)
val PillInfoLight = Color(0xFFE5F1FE)
val PillInfoTextLight = Color(0xFF0050A0)

// Dark
val BackgroundDark = Color(0xFF000000)
/**
 * Dark surfaces step up from pure black in the background to lighter greys, which lets stacked
 * layers stay distinguishable.
 */
val SurfaceDark = Color(0xFF0A0A0C)
val SurfaceVariantDark = Color(0xFF18181B)
val SurfaceTintDark = Color(0xFF18181B)
val TextDark = Color(0xFFFAFAFA)
val TextSecondaryDark = Color(0xFFA1A1AA)
val SeparatorDark = Color(0xFF2A2A2D)
val SeparatorSoftDark = Color(0xFF1F1F22)

val BlueDark = Color(0xFF38BDF8)
val BlueContainerDark = Color(0xFF0F2944)
val GreenDark = Color(0xFF4ADE80)
val IndigoDark = Color(0xFFA78BFA)
val IndigoContainerDark = Color(0xFF221E3E)
val DangerDark = Color(0xFFEF4444)
val DangerContainerDark = Color(0xFF3A0F0F)
val OnDangerContainerDark = Color(0xFFFFB5B0)
/**
 * Black, not white, goes on the dark blue because BlueDark is a light sky tone.
 */
val OnBlueDark = Color(0xFF000000)

/**
 * The dark pill set has no neutral background token; only its text colour is defined here.
 */
val OnBlueContainerDark = Color(0xFFBFE0FF)
val PillNeutralTextDark = Color(0xFFA1A1AA)
val PillSuccessDark = Color(0xFF0E2E1F)
val PillSuccessTextDark = Color(0xFF4ADE80)
val PillWarningDark = Color(0xFF3A1D0A)
val PillWarningTextDark = Color(0xFFFB923C)
val PillDangerDark = Color(0xFF3A0F0F)
val PillDangerTextDark = Color(0xFFEF4444)
val PillInfoDark = Color(0xFF0F2944)
val PillInfoTextDark = Color(0xFF38BDF8)

// Gradients
val GradientAurora = listOf(BlueLight, IndigoLight, Color(0xFFAF52DE))
/**
 * Both aurora lists end on the same literal colour, so only the first two stops differ between
 * light and dark.
 */
val GradientAuroraDark = listOf(BlueDark, Color(0xFF818CF8), Color(0xFFAF52DE))

// Brand Hard Colors
val EmeraldSafe = GreenLight

// Specific Accents
val AmberLight = Color(0xFFD97706)

/**
 * With no start or end given, linearGradient runs from the top-left to the bottom-right of the
 * drawn bounds and spaces the colours evenly. For three colours, the middle one lands at the
 * halfway point.
 */
val BrushAurora = Brush.linearGradient(colors = GradientAurora)
val BrushAuroraDark = Brush.linearGradient(colors = GradientAuroraDark)

// ── Cyberpunk Theme Palette ──
val CyberpunkCyan = Color(0xFF00FFE0)
val CyberpunkBlue = Color(0xFF00BFFF)
val CyberpunkRed = Color(0xFFFF0033)
val CyberpunkMagenta = Color(0xFFFF007F)
val CyberpunkBananaYellow = Color(0xFFFFE600)
val CyberpunkDeepSpace = Color(0xFF030408)
val CyberpunkBackground = Color(0xFF070810)
val CyberpunkSurface = Color(0xFF0F1222)
val CyberpunkSurfaceVariant = Color(0xFF1B1E36)
val CyberpunkText = Color(0xFF00FFE0)
val CyberpunkTextBody = Color(0xFFE2F1F8)
val CyberpunkTextSecondary = Color(0xFF8BE9FD)
/**
 * The alpha byte 0x40 is about a quarter of 0xFF, so the separator tints whatever lies behind it
 * rather than covering it. The soft variant uses half that alpha.
 */
val CyberpunkSeparator = Color(0x4000FFE0)
val CyberpunkSeparatorSoft = Color(0x2000FFE0)
val CyberpunkContainer = Color(0xFF003833)
val CyberpunkOnContainer = Color(0xFF80FFF0)
val GradientCyberCyanBlue = listOf(CyberpunkCyan, CyberpunkBlue)
val BrushCyberCyanBlue = Brush.linearGradient(colors = GradientCyberCyanBlue)

val GradientCyberBanana = listOf(CyberpunkBananaYellow, CyberpunkMagenta, CyberpunkCyan)
val BrushCyberBanana = Brush.linearGradient(colors = GradientCyberBanana)

// ── Luxury Gold Theme Palette (Metallic Gold) ──
val GoldObsidian = Color(0xFF050503)
val GoldPrimary = Color(0xFFFFD700)
val GoldBright = Color(0xFFFFEC5A)
val GoldWarmBrass = Color(0xFFD4AF37)
val GoldChampagne = Color(0xFFF7E7CE)
val GoldDarkBronze = Color(0xFF8C7853)
val GoldDeepAmber = Color(0xFF7B5E00)
val GoldBackground = Color(0xFF080807)
val GoldSurface = Color(0xFF111110)
val GoldSurfaceVariant = Color(0xFF1C1C19)
val GoldText = Color(0xFFFFF9E6)
val GoldTextSecondary = Color(0xFFD4AF37)
val GoldTextBody = Color(0xFFE6E1D8)
/**
 * Gold separators reuse GoldWarmBrass's RGB with reduced alpha, so changing the brass hue means
 * editing these literals too.
 */
val GoldSeparator = Color(0x55D4AF37)
val GoldSeparatorSoft = Color(0x28D4AF37)
val GoldContainer = Color(0xFF2A1F00)
val GoldOnContainer = Color(0xFFFFE57F)
val GradientLuxuryGold = listOf(GoldDeepAmber, GoldPrimary, GoldBright, GoldWarmBrass)
val BrushLuxuryGold = Brush.linearGradient(colors = GradientLuxuryGold)

// Call button accents for the cyberpunk and gold themes (SIM 1 / SIM 2)
val CyberpunkLaserPink = Color(0xFFFF1493)
/**
 * This brush is built from its own list of the same two colours as GradientCyberCyanBlue. Editing
 * that list does not change the call button.
 */
val BrushCyberCall = Brush.linearGradient(listOf(CyberpunkCyan, CyberpunkBlue))
val BrushCyberCallSim2 = Brush.linearGradient(listOf(CyberpunkRed, CyberpunkMagenta))
/**
 * The colours match GradientLuxuryGold, but this is a separate list.
 */
val BrushGoldCall = Brush.linearGradient(listOf(GoldDeepAmber, GoldPrimary, GoldBright, GoldWarmBrass))
val BrushGoldCallSim2 = Brush.linearGradient(listOf(GoldWarmBrass, GoldDarkBronze))

// Tron Theme Tokens
val TronCyan = Color(0xFF00E5FF)
val TronBlue = Color(0xFF2E7BFF)
val TronAmber = Color(0xFFFF9E00)
val TronAmberBright = Color(0xFFFFD24A)
val TronOrange = Color(0xFFFF6A1A)
val TronRed = Color(0xFFFF2436)
val TronRedDeep = Color(0xFFC40F26)
val TronMagenta = Color(0xFFFF3DAE)
val TronOnline = Color(0xFF3BE07B)
val TronDeepSpace = Color(0xFF01030A)
val TronBackground = Color(0xFF04070F)
val TronSurface = Color(0xFF070D1A)
val TronSurfaceVariant = Color(0xFF0E1626)
val TronText = Color(0xFFE8F8FF)
val TronTextBody = Color(0xFFC6E6F5)
val TronTextSecondary = Color(0xFF7CC9E0)
/**
 * Tron separators, glows, grid lines and streaks share TronCyan's RGB and differ only in alpha,
 * from the faint soft separator up to the brighter streak.
 */
val TronSeparator = Color(0x5900E5FF)
val TronSeparatorSoft = Color(0x2600E5FF)
val TronContainer = Color(0xFF00323F)
val TronGlowCyan = Color(0x8C00E5FF)
val TronGridLine = Color(0x4000E5FF)
/**
 * This is the only Tron token with a light blue-white base and partial alpha, so stars blend into
 * whichever backdrop band they are drawn over.
 */
val TronStar = Color(0xB3CFF4FF)
val TronStreakBright = Color(0xCC00E5FF)
val TronStreakSoft = Color(0x4000E5FF)

// Tron Solar Gold Fire Palette tones
val TronGold = Color(0xFFFFC542)
val TronGoldBright = Color(0xFFFFE08A)
val TronGoldDeep = Color(0xFF8A5A0B)
val TronHotWhite = Color(0xFFFFFDF2)
val TronRedWash = Color(0xFFFF1F3D)
val TronMagentaWash = Color(0xFFFF2FB0)
val TronVioletHaze = Color(0xFF7B2CFF)
val TronVioletBright = Color(0xFFB07CFF)
val TronOrangeBright = Color(0xFFFF9A3C)
val TronCyanBright = Color(0xFF6FF6FF)
val TronGreenBright = Color(0xFF9CFFC2)
val TronEnergyYellow = Color(0xFFFFB300)
val TronEnergyHot = Color(0xFFFFE9A8)
val TronEnergyOrange = Color(0xFFFF6A00)

/**
 * The glow tokens repeat the RGB of TronGold, TronHotWhite and TronRedWash with lower alpha.
 */
val TronGlowGold = Color(0x8AFFC542)
val TronGlowHotWhite = Color(0xB3FFFDF2)
val TronGlowRedWash = Color(0x66FF1F3D)
// Tron Gradients
val GradientTronCall = listOf(TronCyan, TronBlue)
/**
 * The SIM 1 and SIM 2 call brushes use the same construction and differ only in their colour
 * pairs.
 */
val BrushTronCall = Brush.linearGradient(colors = GradientTronCall)
val GradientTronCallSim2 = listOf(TronRed, TronMagenta)
val BrushTronCallSim2 = Brush.linearGradient(colors = GradientTronCallSim2)
/**
 * Colour stops are fractions of the height from the top (0) to the bottom (1), and the colours are
 * blended between neighbouring stops. At 0.65, for example, the colour sits halfway between the
 * stops at 0.58 and 0.72. Keep the fractions ascending. Starting and ending on TronDeepSpace makes
 * the top and bottom edges match.
 */
val BrushTronBackdrop = Brush.verticalGradient(
    colorStops = arrayOf(
        0.00f to TronDeepSpace,
        0.34f to TronBackground,
        0.58f to Color(0xFF0A1A2E),
        0.72f to Color(0xFF4A1C05),
        0.80f to Color(0xFF1B0A1E),
        1.00f to TronDeepSpace
    )
)
