/*
 * Defines the Tron look and installs it through TronAiTheme into MaterialTheme. The look is a
 * fixed dark color scheme, angular shapes at every Material size, and the shared cut-path
 * geometry. TronAngularShape.createOutline calls tronCutPath with a cut already clamped to half
 * the shorter side, and the path relies on that bound. The scheme's background is transparent and
 * its surfaces are slightly translucent, so whatever is drawn behind the theme can show through.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp

/** Theme mode identifier for the Tron AI theme. */
const val TRON_AI_THEME_MODE = "TRON_AI"

/** Tron has a single (dark) colour scheme. */
val TronColorScheme = darkColorScheme(
    primary = TronGold,
    onPrimary = Color(0xFF1A1000),
    primaryContainer = Color(0xFF332100),
    onPrimaryContainer = TronGoldBright,
    secondary = TronAmber,
    onSecondary = Color(0xFF241000),
    secondaryContainer = Color(0xFF3A1D00),
    onSecondaryContainer = Color(0xFFFFD9A6),
    tertiary = TronMagenta,
    onTertiary = Color(0xFF2B0018),
    tertiaryContainer = Color(0xFF3A0029),
    onTertiaryContainer = Color(0xFFFFA8DC),
    error = TronRed,
    onError = Color.White,
    errorContainer = Color(0xFF3A0016),
    onErrorContainer = Color(0xFFFFB3C1),
    background = Color.Transparent,
    onBackground = TronTextBody,
    surface = TronSurface.copy(alpha = 0.94f),
    onSurface = TronText,
    surfaceVariant = TronSurfaceVariant.copy(alpha = 0.94f),
    onSurfaceVariant = TronTextSecondary,
    surfaceTint = TronGold,
    outline = TronGold.copy(alpha = 0.45f),
    outlineVariant = TronGold.copy(alpha = 0.22f),
    scrim = Color(0xCC000308),
    inverseSurface = Color(0xFF16233D),
    inverseOnSurface = TronTextBody,
    inversePrimary = TronGoldBright,
    surfaceDim = TronDeepSpace,
    surfaceBright = Color(0xFF1C2A45),
    surfaceContainerLowest = TronDeepSpace,
    surfaceContainerLow = TronBackground,
    surfaceContainer = TronSurface,
    surfaceContainerHigh = TronSurfaceVariant,
    surfaceContainerHighest = Color(0xFF16223B),
)

/**
 * Squared-off facet shapes: every size uses an angular cut rather than a rounded corner.
 */
val TronConsoleShapes = Shapes(
    extraSmall = TronAngularShape(cut = 8.dp),
    small = TronAngularShape(cut = 10.dp),
    medium = TronAngularShape(cut = 14.dp),
    large = TronAngularShape(cut = 18.dp),
    extraLarge = TronAngularShape(cut = 22.dp),
)

/** The cut-corner geometry: top-left, top-right, bottom-right and bottom-left diagonals. */
internal fun tronCutPath(size: Size, cut: Float): Path = Path().apply {
    // Traces clockwise from the top edge. For a 100x60 box with a cut of 10, the points run
    // (10,0), (90,0), (100,10), (100,50), (90,60), (10,60), (0,50), (0,10).
    moveTo(cut, 0f)
    lineTo(size.width - cut, 0f)
    lineTo(size.width, cut)
    lineTo(size.width, size.height - cut)
    lineTo(size.width - cut, size.height)
    lineTo(cut, size.height)
    lineTo(0f, size.height - cut)
    lineTo(0f, cut)
    // close() draws the last top-left diagonal back to the starting point.
    close()
}

/**
 * Hosts the Tron colour scheme, the given shapes and the Tron typography.
 */
@Composable
fun TronAiTheme(
    shapes: Shapes = TronConsoleShapes,
    content: @Composable () -> Unit,
) {
    // There is no dark/light switch here: the same color scheme is always used, and callers can
    // override only the shapes.
    MaterialTheme(
        colorScheme = TronColorScheme,
        shapes = shapes,
        typography = TronTypography,
        content = content,
    )
}
