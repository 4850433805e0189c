/*
 * Provides the shared Compose building blocks for cards, avatars, status pills and section
 * headers, along with the helpers that pick their colors and text. A PremiumCard gets its fill
 * from premiumCardContainerColor and its border from the same optional accent color. A
 * PremiumAvatar shows the initials from toInitials on a gradient that avatarPaletteForName
 * chooses, and it takes its text color from the contrast check on that palette. All of these read
 * MaterialTheme, so they must run inside a theme, as the previews do.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens

import java.util.Locale
import kotlin.math.abs

// --- Helper functions ---------------------------------------------------------

/**
 * Compute the target container color for a [PremiumCard].
 *
 * When [color] is non-null it is blended into the surface at 10 %.
 * When [color] is null the plain surface color is used.
 * When [dimmed] is set, the result is drawn at 72 % alpha.
 */
@Composable
fun premiumCardContainerColor(color: Color?, dimmed: Boolean): Color {
    // The function is composable only because it reads the theme's surface color, which serves as
    // the blend base and as the fallback.
    val surface = MaterialTheme.colorScheme.surface
    val base = if (color != null) {
        Color(
            DesignSystemContrast.blend(
                surface.toArgb(),
                color.toArgb(),
                0.10f,
            )
        )
    } else {
        surface
    }
    // The copy replaces the alpha rather than scaling it, so a dimmed card is always 0.72 whatever
    // the base alpha was.
    return if (dimmed) base.copy(alpha = 0.72f) else base
}

// --- Composable primitives ----------------------------------------------------

@Composable
fun PremiumCard(
    modifier: Modifier = Modifier,
    shape: Shape = AppShape.card,
    color: Color? = null,
    dimmed: Boolean = false,
    onClick: (() -> Unit)? = null,
    values: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first and fillMaxWidth follows it, so every card spans the full
    // width it is offered. The clickable modifier is added only when onClick is non-null, so
    // display-only cards get no click handling.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = premiumCardContainerColor(color, dimmed),
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 1.dp,
        ),
        border = BorderStroke(
            width = 1.dp,
            color = (color?.copy(alpha = 0.35f) ?: MaterialTheme.colorScheme.outlineVariant),
        ),
    ) {
        // The padding sits inside the Card, so the container color and border still reach the
        // edges while the content is inset.
        Box(
            modifier = Modifier.padding(values),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

@Composable
fun PremiumAvatar(name: String, size: Dp = 48.dp, bordered: Boolean = false, modifier: Modifier = Modifier) {
    val initials = remember(name) { name.toInitials() } // name cached via remember keys
    val palette = remember(name) { avatarPaletteForName(name) }
    // Keying on palette means the brush is rebuilt only when the name maps to a different palette,
    // not on every recomposition.
    val brush = remember(palette) {
        Brush.linearGradient(colors = palette.map { Color(it) })
    }
    // The contrast check chooses white text when it returns true and the fixed ARGB color
    // otherwise, and it is computed once per palette.
    val textColor = remember(palette) {
        if (DesignSystemContrast.bestTextOnGradient(palette)) {
            Color.White
        } else {
            Color(0xFF1B1B1F.toInt())
        }
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(brush),
        contentAlignment = Alignment.Center,
    ) {
        // The font size scales with the avatar, so the default 48.dp gives 0.38 × 48 = 18.24sp.
        Text(
            text = initials,
            color = textColor,
            fontSize = (0.38f * size.value).sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun StatusPill(text: String, background: Color, contentColor: Color, icon: ImageVector? = null, modifier: Modifier = Modifier) {
    // The clip comes before the background so the fill takes the pill shape. The padding comes
    // after it so the fill also covers the padding around the icon and text.
    Row(
        modifier = modifier
            .clip(AppShape.pill)
            .background(background)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            TronIcon(imageVector = icon, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.xs), tint = contentColor)
        }
        // A single line with ellipsis and no soft wrap keeps the pill to one row, so long text is
        // cut short instead of growing taller.
        Text(
            text = text,
            color = contentColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

@Composable
fun SectionHeader(
    title: String,
    subtitle: String? = null,
    action: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        // Giving the title weight 1f lets it take the width that is left, which pushes the
        // optional action to the trailing edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f),
            )
            action?.invoke()
        }
        // A null or blank subtitle skips both the 2.dp spacer and the text, so the header has no
        // gap left below the title.
        if (!subtitle.isNullOrBlank()) {
            androidx.compose.foundation.layout.Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Extract up to two initials from a display name.
 *
 * Trims the name and splits it on whitespace; takes the first character of
 * the first two parts. Falls back to `"?"` on blank input and the first two
 * characters of a single-word name.
 */
fun String.toInitials(): String {
    val trimmed = trim()
    if (trimmed.isEmpty()) return "?"
    // The filter drops any blank pieces, so each part has at least one character and first()
    // cannot throw. For example, "blue sky" gives "BS", and "  blue " falls through to "BL".
    val parts = trimmed.split(Regex("\\s+")).filter { it.isNotBlank() }
    if (parts.size >= 2) {
        return parts[0].first().toString().uppercase(Locale.ROOT) +
               parts[1].first().toString().uppercase(Locale.ROOT)
    }
    // Single word: take first two chars.
    return parts[0].take(2).uppercase(Locale.ROOT)
}

/**
 * Pick a gradient palette for [name] from [DesignSystemContrast.AVATAR_PALETTES].
 *
 * The choice depends only on the name's `hashCode()`, so the same name
 * always gets the same palette.
 */
fun avatarPaletteForName(name: String): List<Int> {
    val palettes = DesignSystemContrast.AVATAR_PALETTES
    // Kotlin's % keeps the sign of the hash, so the abs is needed to give a valid index. For
    // example, a hash of -7 with 5 palettes gives -7 % 5 = -2, which becomes index 2. The palette
    // list must not be empty, or the % throws ArithmeticException.
    val idx = abs(name.hashCode() % palettes.size)
    return palettes[idx]
}

// --- Previews --

@Preview
@Composable
private fun PremiumCardPreview() {
    // The MaterialTheme wrapper supplies the colorScheme and typography that PremiumCard and its
    // Text children read.
    MaterialTheme {
        PremiumCard(modifier = Modifier.fillMaxWidth().padding(AppTokens.Spacing.md)) {
            Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.md)) {
                Text("Hello, World!", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Default preview — no accent color",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Preview
@Composable
private fun SectionHeaderPreview() {
    MaterialTheme {
        // The non-blank subtitle here makes the preview show the spacer and the second line.
        SectionHeader(
            title = "Chapters",
            subtitle = "3 total",
        )
    }
}

@Preview
@Composable
private fun PremiumAvatarPreview() {
    MaterialTheme {
        // A two-word name takes the two-part path in toInitials, so the preview shows "JS" on the
        // palette chosen from that name's hash.
        PremiumAvatar(name = "Jane Smith")
    }
}
