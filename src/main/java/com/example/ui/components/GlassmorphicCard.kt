/*
 * Renders a card and a pill label whose look depends on the active skin. GlassmorphicCard checks
 * WhoCallerThemeStyle.isTron() first. On that skin it hands its arguments to the private
 * TronConsoleCard; otherwise it builds a Material Card with a tinted container, an optional
 * gradient fill and a low-alpha border. Both card paths wrap the caller's content in a padded
 * Column, so the content gets ColumnScope either way. Colors come from the caller's color argument
 * when given, otherwise from MaterialTheme or the Tron constants. GlassmorphicPill uses the same
 * skin check to choose its shape and unselected border.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronAngularShape
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronSurface
import com.example.ui.theme.WhoCallerThemeStyle

/**
 * A reusable card component with a glassmorphism look: content sits on the theme
 * surface with a subtle border (or colored accent) and a slight elevation.
 *
 * It drives entirely off [MaterialTheme] so it follows the active color scheme.
 *
 * @param color An optional brand color used for the card's tinted background
 * and accent border (e.g., a user-chosen colored tag).
 * @param gradient An optional color gradient — if provided (≥2 stops), the card
 * background is drawn as a linear gradient.
 */
@Composable
fun GlassmorphicCard(
    modifier: Modifier = Modifier,
    shape: Shape = AppShape.card,
    color: Color? = null,
    gradient: List<Color>? = null,
    borderWidth: Dp = 1.dp,
    // Ignored on Tron, which paints its own chamfered surface.
    elevation: Dp = 1.dp,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    // High-tech console dressing — chamfered corners, glowing rim and a left power
    // rail — painted ONLY when the Tron skin is active. Every other theme takes the
    // flat card path below.
    if (WhoCallerThemeStyle.isTron()) {
        // TronConsoleCard receives neither shape nor elevation, so a caller's custom shape has no
        // effect on this skin.
        TronConsoleCard(
            modifier = modifier,
            color = color,
            gradient = gradient,
            borderWidth = borderWidth,
            onClick = onClick,
            contentPadding = contentPadding,
            content = content
        )
        // The early return keeps the Material Card below from also being emitted, so each call
        // shows exactly one card.
        return
    }
    // Base surface: theme surface glass, optionally with a faint color tint.
    var bg = MaterialTheme.colorScheme.surface
    // With a null color, bg stays the plain theme surface and the border below falls back to
    // outlineVariant.
    if (color != null) {
        // Blend 10% of the tint into the surface.
        bg = Color(
            DesignSystemContrast.blend(bg.toArgb(), color.toArgb(), 0.10f)
        )
    }
    // A real gradient for filling the card background (Brush), when the caller
    // supplies 2+ stops. Single-stop or null => plain tinted surface.
    val gradientBrush: Brush? =
        gradient?.takeIf { it.size >= 2 }?.let { Brush.linearGradient(colors = it) }
    // Border: use the supplied color (or theme outline) at low alpha.
    val border = if (color != null) {
        // Only the alpha is replaced, so the border keeps the caller's hue; an opaque tag color
        // becomes a 0.35-alpha rim.
        color.copy(alpha = 0.35f)
    } else {
        MaterialTheme.colorScheme.outlineVariant
    }
    // The container is always bg, even when a gradient is supplied; the gradient is painted by the
    // inner Column on top of it. The caller's modifier comes first in the chain, so any padding it
    // sets lies outside the width fill and the clickable area.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) Modifier
                    .heightIn(min = 48.dp) // minimum 48dp tap target
                    .clickable { onClick() }
                else Modifier
            ),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = bg),
        elevation = CardDefaults.cardElevation(defaultElevation = elevation),
        border = BorderStroke(borderWidth, border),
    ) {
        // When a gradient is supplied, clip to the card shape and paint the
        // gradient BEFORE the padded content so text/icons draw on top of it.
        // `then(if…)` keeps the modifier chain inert when there's no gradient.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (gradientBrush != null) {
                        // Clipping before background makes the gradient's corners follow the card
                        // shape. Because padding comes after, the gradient also covers the padded
                        // margin, not just the content.
                        Modifier.clip(shape).background(gradientBrush)
                    } else {
                        Modifier
                    }
                )
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The content runs in this Column's scope, so children stack from the top-start
            // corner.
            content()
        }
    }
}

/**
 * Chamfer used to clip cards on the Tron skin's angular language.
 */
private val TronCardChamfer = 16.dp

/**
 * Width of the left "power rail" — a solid bar of the card's accent color that
 * anchors each panel like an indicator on a control console.
 */
private val TronCardRailWidth = 3.dp

/**
 * The Tron-skin counterpart of the flat card: the surface is chamfered with a
 * glowing border, and a solid high-contrast **power rail** runs down the left
 * edge. The card scales down slightly while pressed.
 */
@Composable
private fun TronConsoleCard(
    modifier: Modifier,
    color: Color?,
    gradient: List<Color>?,
    borderWidth: Dp,
    onClick: (() -> Unit)?,
    contentPadding: PaddingValues,
    content: @Composable ColumnScope.() -> Unit
) {
    // The accent falls back in order: the explicit color, then the first gradient stop, then
    // TronCyan. An empty gradient list gives null from firstOrNull and so also ends at TronCyan.
    // Beyond that first stop, the gradient is not drawn on this skin.
    val accent = color ?: gradient?.firstOrNull() ?: TronCyan
    // Blend 12% of the accent into the Tron surface so each card reads as its own
    // panel while staying charcoal.
    val surface = remember(accent) {
        // Keying remember on accent means the blend is recomputed only when the accent changes,
        // not on every recomposition.
        Color(DesignSystemContrast.blend(TronSurface.toArgb(), accent.toArgb(), 0.12f))
    }
    // Glow, edge and rail are the same accent at 0.65, 0.22 and 0.95 alpha, each cached per
    // accent.
    val glow = remember(accent) { accent.copy(alpha = 0.65f) }
    var edge = remember(accent) { accent.copy(alpha = 0.22f) }
    val railColor = remember(accent) { accent.copy(alpha = 0.95f) }

    val density = LocalDensity.current
    // drawBehind works in pixels, so both sizes are converted here. At density 2.0 the 3dp rail
    // becomes 6px and the 16dp chamfer inset becomes 32px.
    val railWidthPx = with(density) { TronCardRailWidth.toPx() }
    val chamferPx = with(density) { TronCardChamfer.toPx() }

    // Click handling with a tactile press scale and WITHOUT Material's ripple.
    val interaction = remember { MutableInteractionSource() }
    // pressed can only become true when this source is wired into clickable, which happens only
    // with a non-null onClick. A static card therefore keeps its scale at 1.
    val pressed = interaction.collectIsPressedAsState().value
    // A 120 ms tween animates between full size and 98.5%, both on press and on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.985f else 1f,
        animationSpec = tween(120, easing = FastOutSlowInEasing),
        label = "tronCardPress"
    )

    // graphicsLayer scales drawing around the layer's center without changing the measured size,
    // so neighbouring items do not shift during a press. The chamfer surface and rail that follow
    // are drawn inside that scaled layer. borderWidth is raised to at least 1dp before it is
    // passed on.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) Modifier
                    .heightIn(min = 48.dp) // minimum 48dp tap target
                    .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
                else Modifier
            )
            // Shrink the whole card a touch under the finger so a press reads as
            // depressing the control.
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(
                TronChamferSurface(
                    TronCardChamfer,
                    surface,
                    glow,
                    borderWidth.coerceAtLeast(1.dp),
                    edge,
                    6.dp
                )
            )
            // The power rail: a solid bar along the left edge, inset by the
            // chamfer at top and bottom.
            .drawBehind {
                // Example: on a 100px-tall card with a 32px chamfer, the rail starts at y=32 and
                // is 36px tall. Any card shorter than twice the chamfer is coerced to a
                // zero-height rail rather than a negative size.
                drawRect(
                    color = railColor,
                    topLeft = Offset(0f, chamferPx),
                    size = Size(railWidthPx, (size.height - chamferPx * 2f).coerceAtLeast(0f))
                )
            }
    ) {
        // The rail is drawn behind this Column inside its left padding, so the default 16dp inset
        // keeps content clear of the 3dp bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(contentPadding)
        ) {
            content()
        }
    }
}

/**
 * A compact single-line "pill" label. Selection is shown by a solid accent fill
 * and a bold label rather than a check icon.
 */
@Composable
fun GlassmorphicPill(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    color: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null
) {
    // The skin is read once here and drives both the border and the shape choices below.
    val tron = WhoCallerThemeStyle.isTron()
    // Color.Unspecified marks "no color given", which selects the theme primary.
    val accent = if (color == Color.Unspecified) {
        MaterialTheme.colorScheme.primary
    } else {
        color
    }
    val containerColor = if (selected) accent else MaterialTheme.colorScheme.surfaceVariant
    // Pick legible text on the accent fill with a luminance check.
    val contentColor = if (selected) {
        // When prefersLightText reports true for the accent, the label is white; otherwise it is
        // near-black. This holds whichever accent the caller passes.
        if (DesignSystemContrast.prefersLightText(accent.toArgb())) Color.White else Color(0xFF1B1B1F)
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Tron keeps a dimmed accent frame when unselected; other skins use the outline.
    val borderColor = if (tron) {
        // An unselected Tron pill keeps the accent hue at 0.4 alpha, so it still reads as that
        // color.
        if (selected) accent else accent.copy(alpha = 0.4f)
    } else {
        if (selected) accent else MaterialTheme.colorScheme.outlineVariant
    }
    // Tron pills use a small 8dp angular cut, while other skins use the shared chip shape.
    val shape: Shape = if (tron) TronAngularShape(8.dp) else AppShape.chip
    // The 48dp minimum applies to this outer Box, and the Surface stays centred at its own size. A
    // small pill can therefore keep a full-height tap region.
    Box(
        modifier = modifier
            .then(
                if (onClick != null) Modifier
                    .heightIn(min = 48.dp) // minimum 48dp tap target
                    .clickable { onClick() }
                else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            shape = shape,
            color = containerColor,
            border = BorderStroke(1.dp, borderColor)
        ) {
            Box(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                // The label is held to one line and ends with an ellipsis when it is too long, so
                // a long label never changes the pill's height.
                Text(
                    text = text,
                    color = contentColor,
                    fontSize = AppTokens.Type.labelMd,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
    }
}
