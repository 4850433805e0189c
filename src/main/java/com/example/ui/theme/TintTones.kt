/*
 * Each reader returns the dark tone of its pair when WhoCallerThemeStyle.isEffectivelyDark()
 * reports a dark theme, and the light tone otherwise. All of them go through pickTint, so the
 * theme check runs on every call during composition.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Container tints must not paint a constant light pastel in dark themes. These readers pick
 * the muted on-dark tone when the active theme is dark and swap back to each surface's
 * original light-mode color otherwise.
 *
 * Use these for the *container background* of any tinted state.
 */

@Composable
private fun pickTint(dark: Color, light: Color): Color =
    if (WhoCallerThemeStyle.isEffectivelyDark()) dark else light

/** Text color for a neutral muted pill. */
@Composable fun neutralPillText(): Color = pickTint(PillNeutralTextDark, PillNeutralTextLight)

// --- Tint containers: light container color in Light, muted tone in dark ----

@Composable fun greenTint(): Color = pickTint(PillSuccessDark, GreenContainerLight)
/**
 * The light-mode text colors here and in orangeTintText are inline literals rather than named
 * theme constants.
 */
@Composable fun greenTintText(): Color = pickTint(PillSuccessTextDark, Color(0xFF248A3D))

@Composable fun orangeTint(): Color = pickTint(PillWarningDark, OrangeContainerLight)
@Composable fun orangeTintText(): Color = pickTint(PillWarningTextDark, Color(0xFFB85A00))

@Composable fun blueTint(): Color = pickTint(PillInfoDark, BlueContainerLight)
@Composable fun blueTintText(): Color = pickTint(PillInfoTextDark, OnBlueContainerLight)

@Composable fun dangerTint(): Color = pickTint(PillDangerDark, DangerContainerLight)
/**
 * Both sides of the danger text use on-container colors, while the other text readers use a pill
 * text tone for dark.
 */
@Composable fun dangerTintText(): Color = pickTint(OnDangerContainerDark, OnDangerContainerLight)
