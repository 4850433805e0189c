package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronType
import com.example.util.HologramAvatarKind
import com.example.util.ProfilePhotoHologramRules

// Draws the big figure: the hologram stage, the profile photo or an initials circle.
@Composable
private fun HologramBigFigureArtwork(
    bitmap: ImageBitmap?,
    displayName: String,
    figureSize: Dp,
    holoPlaceholder: Boolean,
    holoEmitting: Boolean,
    holoElapsedSec: State<Float>,
    holoPlaceholderEmitting: State<Float>
) {
    Box(
        modifier = Modifier
            .size(figureSize)
            .then(if (holoPlaceholder) Modifier.hologramScreenBlend() else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: the hologram placeholder wins over a photo, and the initials circle is
        // the fallback at 55% of the figure, so a 200dp figure gets a 110dp circle.
        when {
            holoPlaceholder -> HologramBigHologramStage(
                holoEmitting,
                holoElapsedSec,
                holoPlaceholderEmitting,
            )
            // The photo is chosen only when the rules say PHOTO for a non-placeholder figure; the
            // repeated bitmap check lets the compiler treat bitmap as non-null inside the branch.
            ProfilePhotoHologramRules.avatarKind(
                false,
                bitmap != null,
            ) == HologramAvatarKind.PHOTO && bitmap != null ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            else -> HologramInitialsCircle(displayName, figureSize * 0.55f)
        }
    }
}

// Measures the identity band below the figure and shrinks the name font until it fits.
@Composable
private fun rememberIdentityBelowPlan(
    callerBandHeight: Dp,
    contentHeight: Dp,
    displayName: String,
    tagline: String,
    holoEmitting: Boolean,
    showOnAirLine: Boolean,
): HologramIdentityBelowPlan {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val baseTextStyle = LocalTextStyle.current
    val hudCaptionStyle = TronType.hudCaption
    val nameText = displayName.trim()
    val taglineText = tagline.trim()
    // Text wraps to the band height minus 32dp, never below 1dp; for a 400dp band that is 368dp.
    val maxWidthPx = with(density) {
        (callerBandHeight.value - 32f).coerceAtLeast(1f).dp.toPx()
    }
    // The tagline font is 6.2% of the band height, clamped to 21–28sp, so a 400dp band gives
    // 24.8sp.
    val taglineFontSizeSp = (0.062f * callerBandHeight.value).coerceIn(21f, 28f)

    // Blank text counts as zero height; anything else is measured wrapped at maxWidthPx with
    // unlimited lines.
    fun heightOf(text: String, style: TextStyle): Float {
        if (text.isBlank()) return 0f
        return textMeasurer.measure(
            text = text,
            style = style,
            softWrap = true,
            maxLines = Int.MAX_VALUE,
            constraints = Constraints(maxWidth = maxWidthPx.toInt().coerceAtLeast(1)),
            density = density,
        ).size.height.toFloat()
    }

    val onAirLinePx = with(density) { 10f.dp.toPx() }
    val lineGapPx = with(density) { 10f.dp.toPx() }
    val onAirExtraPx = with(density) { 1f.dp.toPx() }
    val taglineGapPx = with(density) { 4f.dp.toPx() }

    // Everything except the name is summed first, so only the name's height changes while
    // shrinking: two 10dp lines, plus 11dp for the on-air line, the caption and gap when emitting,
    // and a 4dp gap before the tagline.
    var fixedPx = onAirLinePx * 2f
    if (showOnAirLine) fixedPx += onAirExtraPx + lineGapPx
    if (holoEmitting) {
        fixedPx += heightOf("SECURE LINK", hudCaptionStyle) + lineGapPx
    }
    if (taglineText.isNotBlank()) {
        fixedPx += taglineGapPx + heightOf(
            taglineText,
            baseTextStyle.copy(fontSize = taglineFontSizeSp.sp),
        )
    }

    // The room left is the content height minus the smaller of the band and 60% of the content,
    // minus 4dp, floored at zero; with 800dp content and a 400dp band that is 396dp.
    val contentMaxHeightPx = with(density) {
        (contentHeight.value - minOf(callerBandHeight.value, contentHeight.value * 0.60f) - 4f)
            .coerceAtLeast(0f).dp.toPx()
    }

    // The name starts at 5.6% of the band height, clamped to 17–32sp, so 22.4sp for a 400dp band.
    var fontSizeSp = (0.056f * callerBandHeight.value).coerceIn(17f, 32f)
    var heightPx = fixedPx + heightOf(
        nameText,
        baseTextStyle.copy(fontSize = fontSizeSp.sp),
    )
    // The font drops 1sp per pass, ending exactly at 15sp (22.4, 21.4 … 15.4, 15). If the text
    // still does not fit at 15sp, the last measured height is kept anyway.
    while (heightPx > contentMaxHeightPx && fontSizeSp > 15f) {
        fontSizeSp = (fontSizeSp - 1f).coerceAtLeast(15f)
        heightPx = fixedPx + heightOf(
            nameText,
            baseTextStyle.copy(fontSize = fontSizeSp.sp),
        )
    }

    // Heights are handed over as plain dp numbers, together with the chosen name and tagline
    // sizes.
    return HologramFigureLayout.identityBelowPlan(
        callerBandHeight.value,
        contentHeight.value,
        with(density) { heightPx.toDp() }.value,
        fontSizeSp,
        taglineFontSizeSp,
    )
}
