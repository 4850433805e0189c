/*
 * Defines five complete Material 3 Typography sets, each assigning a TextStyle (family, weight,
 * size, letter spacing and line height) to all fifteen roles from displayLarge down to labelSmall.
 * AppTypography, GoldTypography and CompactTypography all draw on the sans-serif family,
 * CyberpunkTypography uses the monospace one, and TronTypography mixes three font families that
 * must resolve from this same package because none is imported. Every set is an immutable
 * top-level value built once when the file's properties are initialised, with no shared mutable
 * state. Any of them can be given whole to MaterialTheme's typography parameter, so a role left
 * out here would fall back to the Material default for that role. All sizes are in sp, so they
 * scale with the user's system font-size setting.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Generic sans-serif family that the platform resolves to its default system sans font, so no font
 * files are bundled for the three sans-based sets. It and the monospace family below must stay
 * declared above the Typography values, because top-level properties in a Kotlin file are
 * initialised in declaration order and a later declaration would still be unset when the sets read
 * it. The sans sets are tuned with negative tracking at large sizes that eases toward zero. For
 * example, AppTypography goes from 44sp at -1.2sp to 13sp at 0sp, and CompactTypography shrinks
 * the same ladder, with displayLarge at 36sp and -1.0sp.
 */
private val NebulaSans = FontFamily.SansSerif
/**
 * Generic monospace family used only by CyberpunkTypography. Unlike the sans sets, it pairs every
 * role with positive letter spacing that widens as the text grows, from labelSmall at 10sp and
 * 1.0sp up to displayLarge at 44sp and 2sp. That set's labels get the widest spacing for their
 * size, with labelLarge at 14sp and 1.5sp against 0.3sp for the larger 16sp bodyLarge. Its body
 * sizes are each one sp smaller than AppTypography's (16, 14 and 12 against 17, 15 and 13), while
 * line heights stay near 1.5 times the size. For example, 14sp bodyMedium uses 21sp.
 */
private val NeonMono = FontFamily.Monospace

// ══════════════════════════════════════════════════════════════════════════════
//  1. NEBULA  —  Clean Sans-Serif with refined letter-spacing and line heights
// ══════════════════════════════════════════════════════════════════════════════
val AppTypography = Typography(
    displayLarge   = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Bold,     fontSize = 44.sp, letterSpacing = (-1.2).sp, lineHeight = 48.sp),
    displayMedium  = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Bold,     fontSize = 34.sp, letterSpacing = (-0.8).sp, lineHeight = 40.sp),
    displaySmall   = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 28.sp, letterSpacing = (-0.6).sp, lineHeight = 34.sp),
    headlineLarge  = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, letterSpacing = (-0.4).sp, lineHeight = 30.sp),
    headlineMedium = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 21.sp, letterSpacing = (-0.3).sp, lineHeight = 26.sp),
    headlineSmall  = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, letterSpacing = (-0.2).sp, lineHeight = 24.sp),
    titleLarge     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, letterSpacing = (-0.2).sp, lineHeight = 22.sp),
    titleMedium    = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, letterSpacing = (-0.1).sp, lineHeight = 20.sp),
    titleSmall     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, letterSpacing = 0.sp,         lineHeight = 18.sp),
    bodyLarge      = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Normal,   fontSize = 17.sp, letterSpacing = (-0.1).sp, lineHeight = 24.sp),
    bodyMedium     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Normal,   fontSize = 15.sp, letterSpacing = 0.sp,         lineHeight = 22.sp),
    bodySmall      = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Normal,   fontSize = 13.sp, letterSpacing = 0.sp,         lineHeight = 18.sp),
    labelLarge     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, letterSpacing = (-0.05).sp, lineHeight = 20.sp),
    labelMedium    = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Medium,   fontSize = 13.sp, letterSpacing = 0.1.sp,    lineHeight = 16.sp),
    labelSmall     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Medium,   fontSize = 11.sp, letterSpacing = 0.4.sp,    lineHeight = 14.sp),
)

// ══════════════════════════════════════════════════════════════════════════════
//  2. CYBERPUNK  —  Monospace with wide letter-spacing
// ══════════════════════════════════════════════════════════════════════════════
val CyberpunkTypography = Typography(
    displayLarge   = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.Bold,     fontSize = 44.sp, letterSpacing = 2.sp,   lineHeight = 50.sp),
    displayMedium  = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.Bold,     fontSize = 34.sp, letterSpacing = 1.6.sp, lineHeight = 40.sp),
    displaySmall   = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.SemiBold, fontSize = 28.sp, letterSpacing = 1.4.sp, lineHeight = 34.sp),
    headlineLarge  = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, letterSpacing = 1.2.sp, lineHeight = 30.sp),
    headlineMedium = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.SemiBold, fontSize = 21.sp, letterSpacing = 1.0.sp, lineHeight = 26.sp),
    headlineSmall  = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, letterSpacing = 0.8.sp, lineHeight = 24.sp),
    titleLarge     = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.Bold,     fontSize = 17.sp, letterSpacing = 0.6.sp, lineHeight = 22.sp),
    titleMedium    = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.Medium,   fontSize = 15.sp, letterSpacing = 0.5.sp, lineHeight = 20.sp),
    titleSmall     = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.Medium,   fontSize = 13.sp, letterSpacing = 0.4.sp, lineHeight = 18.sp),
    bodyLarge      = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.Normal,   fontSize = 16.sp, letterSpacing = 0.3.sp, lineHeight = 24.sp),
    bodyMedium     = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.Normal,   fontSize = 14.sp, letterSpacing = 0.2.sp, lineHeight = 21.sp),
    bodySmall      = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.Normal,   fontSize = 12.sp, letterSpacing = 0.2.sp, lineHeight = 18.sp),
    labelLarge     = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.Bold,     fontSize = 14.sp, letterSpacing = 1.5.sp, lineHeight = 18.sp),
    labelMedium    = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = 1.2.sp, lineHeight = 16.sp),
    labelSmall     = TextStyle(fontFamily = NeonMono, fontWeight = FontWeight.Medium,   fontSize = 10.sp, letterSpacing = 1.0.sp, lineHeight = 14.sp),
)

// ══════════════════════════════════════════════════════════════════════════════
//  3. GOLDEN HOUR  —  Light, elegant sans-serif with generous line heights
//     Uses light font weights for display sizes.
// ══════════════════════════════════════════════════════════════════════════════
val GoldTypography = Typography(
    displayLarge   = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Light,    fontSize = 48.sp, letterSpacing = (-2.0).sp, lineHeight = 54.sp),
    displayMedium  = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Light,    fontSize = 36.sp, letterSpacing = (-1.4).sp, lineHeight = 42.sp),
    displaySmall   = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Light,    fontSize = 30.sp, letterSpacing = (-1.0).sp, lineHeight = 36.sp),
    headlineLarge  = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Bold,     fontSize = 26.sp, letterSpacing = (-0.8).sp, lineHeight = 32.sp),
    headlineMedium = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Bold,     fontSize = 22.sp, letterSpacing = (-0.6).sp, lineHeight = 28.sp),
    headlineSmall  = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 19.sp, letterSpacing = (-0.4).sp, lineHeight = 25.sp),
    titleLarge     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, letterSpacing = (-0.3).sp, lineHeight = 22.sp),
    titleMedium    = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Medium,   fontSize = 15.sp, letterSpacing = (-0.2).sp, lineHeight = 20.sp),
    titleSmall     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Medium,   fontSize = 13.sp, letterSpacing = (-0.1).sp, lineHeight = 18.sp),
    bodyLarge      = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Light,    fontSize = 17.sp, letterSpacing = 0.sp,      lineHeight = 26.sp),
    bodyMedium     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Light,    fontSize = 15.sp, letterSpacing = 0.sp,      lineHeight = 23.sp),
    bodySmall      = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Light,    fontSize = 13.sp, letterSpacing = 0.sp,      lineHeight = 20.sp),
    labelLarge     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.ExtraBold,fontSize = 14.sp, letterSpacing = 0.8.sp,    lineHeight = 18.sp),
    labelMedium    = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Bold,     fontSize = 12.sp, letterSpacing = 0.6.sp,    lineHeight = 16.sp),
    labelSmall     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 10.sp, letterSpacing = 0.4.sp,    lineHeight = 14.sp),
)

// ══════════════════════════════════════════════════════════════════════════════
//  1b. NEBULA COMPACT  —  More condensed variant
// ══════════════════════════════════════════════════════════════════════════════
val CompactTypography = Typography(
    displayLarge   = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Bold,     fontSize = 36.sp, letterSpacing = (-1.0).sp, lineHeight = 40.sp),
    displayMedium  = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Bold,     fontSize = 28.sp, letterSpacing = (-0.7).sp, lineHeight = 33.sp),
    displaySmall   = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 23.sp, letterSpacing = (-0.5).sp, lineHeight = 28.sp),
    headlineLarge  = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, letterSpacing = (-0.3).sp, lineHeight = 25.sp),
    headlineMedium = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, letterSpacing = (-0.25).sp,lineHeight = 22.sp),
    headlineSmall  = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, letterSpacing = (-0.15).sp,lineHeight = 20.sp),
    titleLarge     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, letterSpacing = (-0.15).sp,lineHeight = 19.sp),
    titleMedium    = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, letterSpacing = (-0.1).sp, lineHeight = 17.sp),
    titleSmall     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, letterSpacing = 0.sp,       lineHeight = 15.sp),
    bodyLarge      = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Normal,   fontSize = 14.sp, letterSpacing = (-0.05).sp,lineHeight = 20.sp),
    bodyMedium     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Normal,   fontSize = 12.sp, letterSpacing = 0.sp,       lineHeight = 18.sp),
    bodySmall      = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Normal,   fontSize = 11.sp, letterSpacing = 0.sp,       lineHeight = 15.sp),
    labelLarge     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = (-0.05).sp,lineHeight = 16.sp),
    labelMedium    = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Medium,   fontSize = 11.sp, letterSpacing = 0.1.sp,    lineHeight = 14.sp),
    labelSmall     = TextStyle(fontFamily = NebulaSans, fontWeight = FontWeight.Medium,   fontSize = 9.sp,  letterSpacing = 0.3.sp,    lineHeight = 12.sp),
)

// ══════════════════════════════════════════════════════════════════════════════
//  4. TRON GRID  —  Geometric/futuristic with wide-spaced labels
// ══════════════════════════════════════════════════════════════════════════════
val TronTypography = Typography(
    displayLarge   = TextStyle(fontFamily = TronOrbitronFamily, fontWeight = FontWeight.Bold,   fontSize = 36.sp, letterSpacing = (-1.0).sp, lineHeight = 42.sp),
    displayMedium  = TextStyle(fontFamily = TronOrbitronFamily, fontWeight = FontWeight.Bold,   fontSize = 28.sp, letterSpacing = (-0.8).sp, lineHeight = 34.sp),
    displaySmall   = TextStyle(fontFamily = TronDisplayFontFamily, fontWeight = FontWeight.Bold, fontSize = 24.sp, letterSpacing = (-0.2).sp, lineHeight = 30.sp),
    headlineLarge  = TextStyle(fontFamily = TronOrbitronFamily, fontWeight = FontWeight.Bold,   fontSize = 21.sp, letterSpacing = (-0.5).sp, lineHeight = 27.sp),
    headlineMedium = TextStyle(fontFamily = TronOrbitronFamily, fontWeight = FontWeight.Bold,   fontSize = 19.sp, letterSpacing = (-0.5).sp, lineHeight = 25.sp),
    headlineSmall  = TextStyle(fontFamily = TronDisplayFontFamily, fontWeight = FontWeight.Bold, fontSize = 17.sp, letterSpacing = (-0.2).sp, lineHeight = 23.sp),
    titleLarge     = TextStyle(fontFamily = TronOrbitronFamily, fontWeight = FontWeight.Bold,   fontSize = 16.sp, letterSpacing = 0.1.sp, lineHeight = 22.sp),
    titleMedium    = TextStyle(fontFamily = TronOrbitronFamily, fontWeight = FontWeight.Bold,   fontSize = 14.sp, letterSpacing = 0.1.sp, lineHeight = 19.sp),
    titleSmall     = TextStyle(fontFamily = TronOrbitronFamily, fontWeight = FontWeight.Bold,   fontSize = 13.sp, letterSpacing = 0.sp,   lineHeight = 18.sp),
    bodyLarge      = TextStyle(fontFamily = TronDisplayFontFamily, fontWeight = FontWeight.Medium, fontSize = 15.sp, letterSpacing = 0.3.sp, lineHeight = 22.sp),
    bodyMedium     = TextStyle(fontFamily = TronDisplayFontFamily, fontWeight = FontWeight.Normal, fontSize = 14.sp, letterSpacing = 0.2.sp, lineHeight = 21.sp),
    bodySmall      = TextStyle(fontFamily = TronDisplayFontFamily, fontWeight = FontWeight.Normal, fontSize = 12.sp, letterSpacing = 0.1.sp, lineHeight = 18.sp),
    labelLarge     = TextStyle(fontFamily = TronLabelFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = 1.8.sp, lineHeight = 16.sp),
    labelMedium    = TextStyle(fontFamily = TronLabelFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, letterSpacing = 1.5.sp, lineHeight = 15.sp),
    labelSmall     = TextStyle(fontFamily = TronLabelFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 10.sp, letterSpacing = 1.2.sp, lineHeight = 14.sp),
)
