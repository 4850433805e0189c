/*
 * Supplies amber colors to composables, choosing the dark or light tone set on each call according
 * to WhoCallerThemeStyle.isEffectivelyDark(). Every public accessor goes through currentAmberTone,
 * so callers never pick a set directly and always get the one matching the current theme.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Amber role tones, one set for the light and one for the dark theme.
 */
private val AmberLightTone = AmberTone(
    fill = Color(0XFFFEF3C7),
    fillSoft = Color(0XFFFFF8E1),
    text = Color(0XFFB45309),
    textStrong = Color(0XFF92400E),
    textRating = Color(0XFFE65100),
    icon = Color(0XFFD97706),
    starIcon = Color(0XFFFF8F00),
    border = Color(0XFFF59E0B),
    starBorder = Color(0XFFFFD54F)
)

/**
 * The dark set uses one value for text, rating text, icon, star icon and border, and keeps the
 * same star border as the light set.
 */
private val AmberDarkTone = AmberTone(
    fill = Color(0XFF452205),
    fillSoft = Color(0XFF332308),
    text = Color(0XFFFBBF24),
    textStrong = Color(0XFFFDE68A),
    textRating = Color(0XFFFBBF24),
    icon = Color(0XFFFBBF24),
    starIcon = Color(0XFFFBBF24),
    border = Color(0XFFFBBF24),
    starBorder = Color(0XFFFFD54F)
)

/**
 * The choice is made again on every call, so the returned colors follow the theme whenever the
 * calling composable runs again.
 */
@Composable
private fun currentAmberTone(): AmberTone =
    if (WhoCallerThemeStyle.isEffectivelyDark()) AmberDarkTone else AmberLightTone

@Composable
fun amberFill(): Color = currentAmberTone().fill

@Composable
fun amberFillSoft(): Color = currentAmberTone().fillSoft

@Composable
fun amberText(): Color = currentAmberTone().text

@Composable
fun amberTextStrong(): Color = currentAmberTone().textStrong

@Composable
fun amberTextRating(): Color = currentAmberTone().textRating

@Composable
fun amberIcon(): Color = currentAmberTone().icon

@Composable
fun amberStarIcon(): Color = currentAmberTone().starIcon

@Composable
fun amberBorder(): Color = currentAmberTone().border

@Composable
fun amberStarBorder(): Color = currentAmberTone().starBorder
