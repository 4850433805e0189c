/*
 * Builds the app's Material 3 theme from a mode string and optional custom color strings. The
 * caller's mode picks one of several fixed color schemes (light, dark, and a few styled dark
 * palettes), or a dynamic or built-in fallback for unrecognised modes. Parsed custom colors are
 * then laid over that scheme, and typography and shapes are chosen by mode and screen width. The
 * mode and parsed colors are exposed to descendants as composition locals. The whole tree is
 * wrapped in EyeProtectorHost, then in either TronAiTheme or MaterialTheme. While TRON_AI is
 * active, the shared AppShape.consoleLook flag is switched on and later restored.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.example.ui.components.EyeProtectorHost
import java.util.Locale

// ── Compose color schemes ──────────────────────────────────────────────

private val LightColorScheme = lightColorScheme(
    primary = BlueLight,
    onPrimary = OnBlueLight,
    primaryContainer = BlueContainerLight,
    onPrimaryContainer = OnBlueContainerLight,
    inversePrimary = BlueDark,
    secondary = TextSecondaryLight,
    onSecondary = SurfaceLight,
    secondaryContainer = SurfaceVariantLight,
    onSecondaryContainer = TextLight,
    tertiary = IndigoLight,
    onTertiary = OnBlueLight,
    tertiaryContainer = IndigoContainerLight,
    onTertiaryContainer = TextLight,
    background = BackgroundLight,
    onBackground = TextLight,
    surface = SurfaceLight,
    onSurface = TextLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = TextSecondaryLight,
    surfaceTint = SurfaceTintLight,
    inverseOnSurface = BackgroundLight,
    inverseSurface = TextLight,
    error = DangerLight,
    onError = OnDangerLight,
    errorContainer = DangerContainerLight,
    onErrorContainer = OnDangerContainerLight,
    outline = SeparatorLight,
    outlineVariant = SeparatorSoftLight,
    scrim = Color(0x0A000000),
)

/**
 * Dark counterpart of the light scheme, with inversePrimary swapped to the light blue. It serves
 * DARK, SYSTEM or CUSTOM on a dark device, and unknown modes when dynamic color is not used.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BlueDark,
    onPrimary = OnBlueDark,
    primaryContainer = BlueContainerDark,
    onPrimaryContainer = OnBlueContainerDark,
    inversePrimary = BlueLight,
    secondary = TextSecondaryDark,
    onSecondary = BackgroundDark,
    secondaryContainer = SurfaceVariantDark,
    onSecondaryContainer = TextDark,
    tertiary = IndigoDark,
    onTertiary = OnBlueDark,
    tertiaryContainer = IndigoContainerDark,
    onTertiaryContainer = TextDark,
    background = BackgroundDark,
    onBackground = TextDark,
    surface = SurfaceDark,
    onSurface = TextDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = TextSecondaryDark,
    surfaceTint = SurfaceTintDark,
    inverseOnSurface = BackgroundDark,
    inverseSurface = TextDark,
    error = DangerDark,
    onError = OnBlueDark,
    errorContainer = DangerContainerDark,
    onErrorContainer = OnDangerContainerDark,
    outline = SeparatorDark,
    outlineVariant = SeparatorSoftDark,
    scrim = Color(0x00000000),
)

// ── Cyberpunk Stealth Palette ──────────────────────────────────────────
private val CyberpunkColorScheme = darkColorScheme(
    primary = CyberpunkCyan,
    onPrimary = Color.Black,
    primaryContainer = CyberpunkContainer,
    onPrimaryContainer = CyberpunkOnContainer,
    inversePrimary = CyberpunkMagenta,
    secondary = CyberpunkMagenta,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF4A0028),
    onSecondaryContainer = Color(0xFFFF80BF),
    background = CyberpunkBackground,
    onBackground = CyberpunkTextBody,
    surface = CyberpunkSurface,
    onSurface = CyberpunkText,
    surfaceVariant = CyberpunkSurfaceVariant,
    onSurfaceVariant = CyberpunkTextSecondary,
    surfaceTint = CyberpunkCyan,
    inverseSurface = CyberpunkCyan,
    inverseOnSurface = CyberpunkBackground,
    tertiary = CyberpunkBananaYellow,
    onTertiary = Color.Black,
    tertiaryContainer = Color(0xFF4A4000),
    onTertiaryContainer = Color(0xFFFFF480),
    error = CyberpunkMagenta,
    onError = Color.White,
    errorContainer = Color(0xFF4A0010),
    onErrorContainer = Color(0xFFFF8090),
    outline = CyberpunkSeparator,
    outlineVariant = CyberpunkSeparatorSoft,
    scrim = Color.Black,
)

// ── Gold Luxury Palette ────────────────────────────────────────────────
private val GoldLuxuryColorScheme = darkColorScheme(
    primary = GoldPrimary,
    onPrimary = Color.Black,
    primaryContainer = GoldContainer,
    onPrimaryContainer = GoldOnContainer,
    inversePrimary = GoldWarmBrass,
    secondary = GoldWarmBrass,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF2A2000),
    onSecondaryContainer = GoldChampagne,
    background = GoldBackground,
    onBackground = GoldTextBody,
    surface = GoldSurface,
    onSurface = GoldText,
    surfaceVariant = GoldSurfaceVariant,
    onSurfaceVariant = GoldTextSecondary,
    surfaceTint = GoldPrimary,
    inverseSurface = GoldPrimary,
    inverseOnSurface = GoldBackground,
    tertiary = GoldChampagne,
    onTertiary = Color.Black,
    tertiaryContainer = Color(0xFF332900),
    onTertiaryContainer = GoldText,
    error = Color(0xFFE0115F),
    onError = Color.White,
    errorContainer = Color(0xFF420012),
    onErrorContainer = Color(0xFFFF8FA8),
    outline = GoldSeparator,
    outlineVariant = GoldSeparatorSoft,
    scrim = Color.Black,
)

// ── Custom Composable Locals for extra theme states ────────────────────
val LocalThemeMode = compositionLocalOf { "SYSTEM" }

/**
 * Null unless WhoCallerTheme parsed a valid custom primary; it is provided in every mode, TRON_AI
 * included, even where the scheme itself ignores it.
 */
/** True while the Tron AI theme is active; provided by [WhoCallerTheme]. */
val LocalIsTronTheme = compositionLocalOf { false }

val LocalCustomPrimaryColor = compositionLocalOf<Color?> { null }

/**
 * Same rule as the primary local, for the parsed secondary color.
 */
val LocalCustomSecondaryColor = compositionLocalOf<Color?> { null }

/** Contrast heuristic for user-picked colors — keeps custom themes readable. */
fun isColorDark(color: Color): Boolean {
    // Weighted sum of the 0..1 channels. Pure red gives 0.299, so it counts as dark and gets white
    // text; yellow (1,1,0) gives 0.886, so it is light and gets black text.
    val luminance = (0.299 * color.red + 0.587 * color.green + 0.114 * color.blue)
    return luminance < 0.5
}

/**
 * Resolves whether a theme mode renders the DARK appearance — the dark modes
 * paint dark surfaces, LIGHT does not, and SYSTEM or any unknown mode follows
 * the device setting.
 */
fun resolveDarkAppearance(mode: String, systemDark: Boolean): Boolean =
    when (mode.uppercase()) {
        "DARK", "GOLD", "CYBERPUNK", "TRON_AI" -> true
        "LIGHT" -> false
        else -> systemDark  // "SYSTEM" + any unknown mode follows the device
    }

/**
 * Forwards every argument unchanged; its own defaults apply, so themeMode defaults to DARK or
 * LIGHT from darkTheme before WhoCallerTheme sees it.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    themeMode: String = if (darkTheme) "DARK" else "LIGHT",
    customPrimary: String = "",
    customSecondary: String = "",
    content: @Composable () -> Unit
) {
    WhoCallerTheme(
        darkTheme = darkTheme,
        dynamicColor = dynamicColor,
        themeMode = themeMode,
        customPrimary = customPrimary,
        customSecondary = customSecondary,
        content = content
    )
}

/**
 * Resolves colors, typography and shapes from themeMode, case-insensitively, and renders content
 * inside them. Blank custom strings mean no override.
 */
@Composable
fun WhoCallerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    themeMode: String = if (darkTheme) "DARK" else "LIGHT",
    customPrimary: String = "",
    customSecondary: String = "",
    content: @Composable () -> Unit
) {
    // Read separately from darkTheme because SYSTEM and CUSTOM consult the device setting even
    // when the caller passed its own darkTheme.
    val systemInDarkTheme = isSystemInDarkTheme()
    
    // Keyed on the raw string, so parsing reruns only when it changes. A blank or unparsable
    // string yields null.
    val parsedCustomPrimary = remember(customPrimary) {
        try {
            if (customPrimary.isNotBlank()) {
                // parseColor returns an ARGB int, for example from "#RRGGBB" or "#AARRGGBB", which
                // is wrapped as a Compose Color.
                Color(android.graphics.Color.parseColor(customPrimary))
            } else {
                null
            }
        } catch (e: Throwable) {
            // A rejected string such as "12345" becomes null, and the base scheme's colors are
            // then kept.
            null
        }
    }
    
    // Same parsing rules as the primary, applied to the secondary string.
    val parsedCustomSecondary = remember(customSecondary) {
        try {
            if (customSecondary.isNotBlank()) {
                Color(android.graphics.Color.parseColor(customSecondary))
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }
    }

    // Determine the base ColorScheme
    val resolvedColorScheme = when (themeMode.uppercase()) {
        "LIGHT" -> LightColorScheme
        "DARK" -> DarkColorScheme
        "CYBERPUNK" -> CyberpunkColorScheme
        "GOLD" -> GoldLuxuryColorScheme
        "TRON_AI" -> TronColorScheme
        "CUSTOM" -> {
            // For custom scheme, choose fallback system color or dark mode styling
            if (darkTheme || systemInDarkTheme) DarkColorScheme else LightColorScheme
        }
        "SYSTEM" -> {
            // Unlike the fallback branch, SYSTEM ignores the darkTheme argument and follows only
            // the device.
            if (systemInDarkTheme) DarkColorScheme else LightColorScheme
        }
        else -> {
            // Android 12+ dynamic colors fallback
            if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Reached only for modes not listed above, such as an empty or misspelled string.
                val context = LocalContext.current
                // Wallpaper-based schemes exist from API 31, which the SDK check guarantees.
                if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            } else {
                if (darkTheme) DarkColorScheme else LightColorScheme
            }
        }
    }

    // Switch the console look on while Tron is active and restore the previous value afterwards.
    val isTronMode = themeMode.equals("TRON_AI", ignoreCase = true)
    // Keyed on isTronMode: when it flips, onDispose restores the saved value first, then the new
    // effect saves and sets it again.
    DisposableEffect(isTronMode) {
        // The prior value is captured so that leaving Tron restores whatever was there rather than
        // forcing false.
        val previousConsoleLook = AppShape.consoleLook
        AppShape.consoleLook = isTronMode
        onDispose {
            AppShape.consoleLook = previousConsoleLook
        }
    }

    // Custom color scheme mapping to apply custom brand/accent colors directly.
    // TRON_AI is exempt: its palette stays locked.
    val mappedColorScheme = remember(resolvedColorScheme, parsedCustomPrimary, parsedCustomSecondary, themeMode) {
        // TRON_AI keeps its base scheme even if custom colors were supplied.
        if (themeMode.equals("TRON_AI", ignoreCase = true)) return@remember resolvedColorScheme
        // Outside CUSTOM, a secondary alone does not trigger the overlay: LIGHT with only a valid
        // secondary returns the light scheme unchanged.
        if (parsedCustomPrimary == null && !themeMode.equals("CUSTOM", ignoreCase = true)) {
            resolvedColorScheme
        } else {
            // In CUSTOM with no valid colors, the base primary and secondary still flow through
            // the copy, so their on-colors and containers are recomputed.
            val primary = parsedCustomPrimary ?: resolvedColorScheme.primary
            val secondary = parsedCustomSecondary ?: resolvedColorScheme.secondary
            
            // On-colors come from isColorDark, and containers are the same color at 20% alpha. A
            // red primary gives white onPrimary and a translucent red container, with red as
            // onPrimaryContainer.
            resolvedColorScheme.copy(
                primary = primary,
                onPrimary = if (isColorDark(primary)) Color.White else Color.Black,
                primaryContainer = primary.copy(alpha = 0.20f),
                onPrimaryContainer = primary,
                secondary = secondary,
                onSecondary = if (isColorDark(secondary)) Color.White else Color.Black,
                secondaryContainer = secondary.copy(alpha = 0.20f),
                onSecondaryContainer = secondary
            )
        }
    }

    // Reading the configuration makes the theme recompose when the screen width changes, for
    // example on rotation.
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp

    // Styled modes fix their own typography; every other mode chooses by width.
    val resolvedTypography = when (themeMode.uppercase()) {
        "CYBERPUNK" -> CyberpunkTypography
        "GOLD" -> GoldTypography
        "TRON_AI" -> TronTypography
        else -> {
            // Widths under 360dp get the compact scale; for example, 320dp is compact and 411dp is
            // not.
            if (screenWidthDp < 360) CompactTypography else AppTypography
        }
    }

    // The locals carry the raw themeMode, in its original case, and the parsed colors, which are
    // null when absent.
    CompositionLocalProvider(
        LocalThemeMode provides themeMode,
        LocalIsTronTheme provides isTronMode,
        LocalCustomPrimaryColor provides parsedCustomPrimary,
        LocalCustomSecondaryColor provides parsedCustomSecondary
    ) {
        // Console shapes only under Tron — every other mode keeps the regular
        // token radii. The Material shape ramp is swapped wholesale so stock M3
        // components pick up the shapes with no per-call-site edits.
        val resolvedShapes = if (themeMode.equals("TRON_AI", ignoreCase = true)) {
            // Used only for TRON_AI; every other mode builds its shapes from the AppShape tokens.
            TronConsoleShapes
        } else {
            // Every Material shape slot is filled from AppShape, so stock components follow the
            // tokens.
            Shapes(
                extraSmall = RoundedCornerShape(AppShape.xs),
                small = RoundedCornerShape(AppShape.sm),
                medium = RoundedCornerShape(AppShape.md),
                large = RoundedCornerShape(AppShape.lg),
                extraLarge = RoundedCornerShape(AppShape.xl)
            )
        }

        // EyeProtectorHost wraps both branches, so it applies in every mode.
        EyeProtectorHost {
            // Uses the same case-insensitive test as the effect, so the flag and the chosen theme
            // wrapper stay in step.
            if (isTronMode) {
                // Receives only the shapes; mappedColorScheme and resolvedTypography are not
                // passed on this path.
                TronAiTheme(
                    shapes = resolvedShapes,
                    content = { content() }
                )
            } else {
                // Receives the overlaid colors, the chosen typography and the token shapes.
                MaterialTheme(
                    colorScheme = mappedColorScheme,
                    shapes = resolvedShapes,
                    typography = resolvedTypography,
                    content = content
                )
            }
        }
    }
}
