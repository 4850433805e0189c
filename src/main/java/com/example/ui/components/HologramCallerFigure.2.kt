/*
 * Draws a caller avatar disc. HologramPlainCallerFace chooses between a cropped photo and
 * HologramInitialsCircle, based on the avatar kind and whether a bitmap exists. The initials
 * circle in turn falls back to HologramPersonFigure when the name yields no usable initials.
 * Colours come from CallerAvatarHelper, keyed on the display name and the dark-theme flag. Both
 * composables fill their parent, so the incoming modifier decides the disc's actual size, while
 * discDiameter only scales the text.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.CallerAvatarHelper
import com.example.util.HologramAvatarKind

/**
 * Plain caller face: the photo for a photo avatar, otherwise the initials circle when the kind is
 * initials or no bitmap is available.
 */
@Composable
fun HologramPlainCallerFace(
    bitmap: ImageBitmap?,
    displayName: String,
    discDiameter: Dp,
    snapshotContentDescription: String?,
    kind: HologramAvatarKind,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    // A null description adds no semantics at all, and the inner Image passes a null description,
    // so the photo is never announced separately from this box.
    val accessibilityModifier = snapshotContentDescription?.let {
        Modifier.semantics { contentDescription = it }
    } ?: Modifier
    Box(
        modifier = modifier
            .fillMaxSize()
            .then(accessibilityModifier)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The photo is shown only when the kind is PHOTO and a bitmap is present; a PHOTO kind
        // with a null bitmap falls through to the initials branch.
        if (kind == HologramAvatarKind.PHOTO && bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (kind == HologramAvatarKind.INITIALS || bitmap == null) {
            // Any other kind with a bitmap draws nothing here.
            HologramInitialsCircle(displayName = displayName, discDiameter = discDiameter)
        }
    }
}

/**
 * Initials on a themed circle; falls back to the person figure when there are no usable initials.
 */
@Composable
fun HologramInitialsCircle(displayName: String, discDiameter: Dp, modifier: Modifier = Modifier) {
    val isDark = WhoCallerThemeStyle.isDark()
    // Keyed on both the name and the theme, so the colours are recomputed when dark mode toggles;
    // spam styling and animation are always off here.
    val avatarStyle = remember(displayName, isDark) {
        CallerAvatarHelper.getThemedAvatarStyle(displayName, isSpam = false, showAnimation = false, isDark)
    }
    // Trimming makes whitespace-only initials count as empty.
    val initials = remember(displayName) { CallerAvatarHelper.getInitials(displayName).trim() }
    // A "?" result is treated like empty initials, so it routes to the silhouette branch below.
    val hasInitials = initials.isNotEmpty() && initials != "?"

    // Absolute font size proportional to the disc diameter.
    val density = LocalDensity.current
    // The dp value is reused directly as sp, so a 60.dp disc gives 20.4.sp text, which still
    // follows the user's font scale.
    val initialsFontSize = remember(density, discDiameter) { (discDiameter.value * 0.34f).sp }

    // Clipping before the background keeps the fill circular; the border is then drawn on top with
    // the same shape.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(avatarStyle.backgroundColor)
            .border(1.2.dp, avatarStyle.borderColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (hasInitials) {
            // A single line with clipped overflow stops long initials from wrapping outside the
            // disc.
            Text(
                text = initials,
                color = avatarStyle.contentColor,
                fontSize = initialsFontSize,
                overflow = TextOverflow.Clip,
                maxLines = 1,
            )
        } else {
            // Unknown caller: themed person silhouette instead of a "?" glyph.
            HologramPersonFigure(
                strokeColor = avatarStyle.contentColor,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
