/*
 * Draws a caller-ID card whose content and order come from the template's slot list. CallerIdCard
 * resolves the accent colour, shapes the card with callerIdCardShape, then walks the slots in
 * order and hands each one, by its lower-cased role, to the photo, line or reason composable.
 * Those composables read only their slot and the values passed down. Text slots skip blank input
 * and map the slot's style name through callerIdTextStyle. callerInitials supplies the photo's
 * fallback text from the name. Slots render in list order, so a repeated role renders once per
 * occurrence.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.util.CallerIdCardSlot
import com.example.util.CallerIdCardTemplate

import kotlin.comparisons.maxOf

/** Minimum touch target. A configured photo size is floored here so a tiny avatar stays tappable. */
private val MIN_TOUCH_TARGET = 48.dp

/** The photo tile's edge when the slot configures no positive `maxSizeDp`. */
private val FALLBACK_PHOTO_SIZE = 96.dp

/**
 * A caller-ID card rendered from the template's slots.
 *
 * Each slot is drawn according to its role (`photo`, `name`, `tagline`, `reason`);
 * slots with any other role render nothing.
 *
 * @param template     the caller-ID card template; its `slots` drive what renders and its
 *                     corner style and radius shape the card.
 * @param photoContent what the photo slot draws. When null, the caller's initials are shown.
 * @param accentColor  optional ARGB colour that replaces the template's accent.
 */
@Composable
fun CallerIdCard(
    template: CallerIdCardTemplate,
    modifier: Modifier = Modifier,
    name: String? = null,
    tagline: String? = null,
    reason: String? = null,
    photoContent: (@Composable () -> Unit)? = null,
    onPhotoClick: (() -> Unit)? = null,
    accentColor: Int? = null,
) {
    // The accent may be overridden; the foreground drawn on it always comes from the template.
    val accent = Color(accentColor ?: template.accent)
    val onAccent = Color(template.onAccent)
    // The caller's modifier is kept and then forced to full width. The shape is resolved from the
    // template on every recomposition, and a 1dp outlineVariant border is drawn around the
    // surface.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = callerIdCardShape(template),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        tonalElevation = 0.dp,
    ) {
        // spacedBy adds a gap only between children that actually emit layout, so a slot that
        // returns early leaves no empty gap in the column.
        Column(
            modifier = Modifier.padding(
                horizontal = AppTokens.Card.paddingH,
                vertical = AppTokens.Card.paddingV,
            ),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
        ) {
            // Unknown roles fall through and render nothing.
            template.slots.forEach { slot ->
                when (slot.role.lowercase()) {
                    "photo" -> CallerIdCardPhoto(
                        slot = slot,
                        backgroundColor = accent,
                        contentColor = onAccent,
                        initials = callerInitials(name),
                        content = photoContent,
                        onClick = onPhotoClick,
                    )
                    "name" -> CallerIdCardLine(slot, name, MaterialTheme.colorScheme.onSurface)
                    "tagline" -> CallerIdCardLine(slot, tagline, MaterialTheme.colorScheme.onSurfaceVariant)
                    "reason" -> CallerIdCardReason(slot, reason, accent)
                }
            }
        }
    }
}

/**
 * The caller-photo tile. The slot decides its `shape` (`circle`/`rounded`/`square`) and
 * `maxSizeDp`; the caller supplies what to draw — custom content or the initials.
 * The tile is never smaller than [MIN_TOUCH_TARGET].
 */
@Composable
private fun CallerIdCardPhoto(
    slot: CallerIdCardSlot,
    backgroundColor: Color,
    contentColor: Color,
    initials: String,
    content: (@Composable () -> Unit)?,
    onClick: (() -> Unit)?,
) {
    // The description is read here because stringResource is composable and cannot be called
    // inside the non-composable semantics lambda below.
    val photoDescription = stringResource(R.string.call_label_caller_photo)
    // A non-positive maxSizeDp falls back to 96dp. For example, maxSizeDp 40 gives photoSize 40dp,
    // which the next line raises to a 48dp tile, while 0 or -5 gives 96dp.
    val photoSize = slot.maxSizeDp.takeIf { it > 0 }?.dp ?: FALLBACK_PHOTO_SIZE
    // The tile is always drawn at tapSize, not photoSize, so a small configured photo is both
    // drawn and tapped at 48dp.
    val tapSize = maxOf(photoSize, MIN_TOUCH_TARGET)
    // For "rounded", the corner radius is a quarter of the final tile edge, so a 96dp tile gets
    // 24dp corners and a 48dp tile gets 12dp corners.
    val shape: Shape = when (slot.shape.lowercase()) {
        "square" -> RectangleShape
        "rounded" -> RoundedCornerShape(tapSize / 4f)
        else -> CircleShape // "circle", and the default for an unknown shape
    }
    // Clipping comes before the background so the fill takes the slot's shape. Because clickable
    // is chained after the clip, its ripple is bounded by that shape too.
    val base = Modifier
        .size(tapSize)
        .clip(shape)
        .background(backgroundColor)
    Box(
        modifier = base
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .then(
                // Only the initials fallback gets a content description; custom content supplies its own.
                if (content == null) {
                    Modifier.semantics {
                        contentDescription = photoDescription
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Custom content always takes precedence over initials. With no content and a blank name,
        // the tile is an empty coloured shape that still carries the photo description.
        if (content != null) {
            content()
        } else if (initials.isNotBlank()) {
            // The initials are drawn in the template's on-accent colour over the accent
            // background. They are capped to one line and ellipsised if they overflow the tile.
            Text(
                text = initials,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge,
                color = contentColor,
            )
        }
    }
}

/** One header text line, styled per its slot. */
@Composable
private fun CallerIdCardLine(slot: CallerIdCardSlot, line: String?, color: Color) {
    // Trimming first makes whitespace-only input count as blank, and the trimmed text is what gets
    // displayed.
    val text = line?.trim().orEmpty()
    // A blank line renders nothing.
    if (text.isEmpty()) return
    // The slot's maxLines caps the line, and an ellipsis marks any cut-off text.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = callerIdTextStyle(slot.style),
        color = color,
        maxLines = slot.maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The caller's stated reason, with a leading bar in the card accent.
 *
 * @param barColor the colour of the leading bar.
 */
@Composable
private fun CallerIdCardReason(slot: CallerIdCardSlot, reason: String?, barColor: Color) {
    // A blank reason renders nothing, not even the bar.
    val text = reason?.trim().orEmpty()
    // Returning before the Row emits nothing, so the column adds no spacing for a missing reason.
    if (text.isEmpty()) return
    // Top alignment keeps the bar beside the first line when the reason wraps. The bar keeps a
    // fixed 24dp height whatever the text's line count.
    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(24.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(barColor),
        )
        // The same spacing token as the column's gaps separates the bar from the text.
        Spacer(Modifier.width(AppTokens.Spacing.sm))
        // weight(1f) gives the text whatever width is left after the 3dp bar and the spacer, so
        // wrapping and the ellipsis are measured against the card's inner width.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = callerIdTextStyle(slot.style),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = slot.maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The text style a slot's `style` names; an unknown style uses `bodyMedium`. */
@Composable
private fun callerIdTextStyle(style: String): TextStyle = when (style.lowercase()) {
    "title" -> MaterialTheme.typography.titleLarge
    "subtitle" -> MaterialTheme.typography.bodyMedium
    "caption" -> MaterialTheme.typography.bodySmall
    else -> MaterialTheme.typography.bodyMedium
}

/**
 * The card's shape from the template's corner style and radius: `cut` corners, `square`,
 * or rounded corners for any other style.
 */
private fun callerIdCardShape(template: CallerIdCardTemplate): Shape = when (template.cornerStyle.trim().lowercase()) {
    "cut" -> AppShape.cut(template.radiusDp.dp)
    "square" -> RectangleShape
    else -> RoundedCornerShape(template.radiusDp.dp)
}

// Upper-case first letters of the first two words of the name.
private fun callerInitials(name: String?): String = (name ?: "")
    .trim()
    .split(WHITESPACE)
    .filter { it.isNotEmpty() }
    .take(2)
    .map { it.first().uppercaseChar() }
    .joinToString("")

/**
 * Splitting on runs of whitespace keeps repeated spaces from producing empty words. For example, "
 * ada  lovelace byron " trims to three words and yields "AL". For a null or empty name, split
 * returns a single empty string, which the filter removes, so the result is "".
 */
private val WHITESPACE = "\\s+".toRegex()
