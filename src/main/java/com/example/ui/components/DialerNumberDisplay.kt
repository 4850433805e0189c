/*
 * Shows a raw dialed number as one centred line of formatted text, shrinking the font as needed so
 * it never wraps. The line also carries a tappable custom caret. DialerNumberDisplay measures the
 * padded width and asks fitNumberToWidth for a size; that function starts from
 * fittedNumberFontSize's proportional estimate and then measures and steps down. The Text writes
 * its layout into state that both the tap handler and CaretBar read. Because that state is keyed
 * on raw, it returns to null whenever raw changes, so taps are ignored and no caret is drawn until
 * the new layout arrives.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.util.DialerNumberField

/**
 * The dialer's number display.
 *
 * The number text is rendered at the caller's ceiling size, shrunk only when it cannot fit
 * inside the line's horizontal padding (never wrapped), so it sits on ONE line at every digit
 * count. With nothing typed it renders empty and centred.
 *
 * The caret is a custom cursor bar pinned on a boundary of THIS text. The cursor index is always
 * a RAW-digit caret (see [DialerNumberField]); the bar is drawn at the on-screen boundary for that
 * caret. Tapping the text moves the caret to the nearest raw boundary. Palette, font and cursor
 * colour are supplied by the caller.
 */
@Composable
fun DialerNumberDisplay(
    raw: String,
    caretPosition: Int,
    onCaretChange: (Int) -> Unit,
    onLongPress: () -> Unit = {},
    onEmptyTap: () -> Unit = {},
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    /** Overrides [style]'s size (the ceiling; may shrink to fit). */
    fontSize: TextUnit = TextUnit.Unspecified,
    /** Overrides [style]'s weight. */
    fontWeight: FontWeight? = null,
    /** Overrides [style]'s family. */
    fontFamily: FontFamily? = null,
    color: Color = Color.Unspecified,
    caretColor: Color = MaterialTheme.colorScheme.primary,
    horizontalPadding: Dp = 44.dp,
    testTag: String? = null
) {
    // An empty raw becomes an empty string without calling DialerNumberField.display. An empty
    // string also makes fitNumberToWidth return the ceiling untouched.
    val display = if (raw.isEmpty()) "" else DialerNumberField.display(raw)
    // Read when displayOffsetToCaret maps a tap back onto the raw value.
    var layout by remember(raw) { mutableStateOf<TextLayoutResult?>(null) }
    // The shrink-to-fit measures text with the drawing density.
    val density = LocalDensity.current
    // This measurer serves only the shrink-to-fit measurements; the Text lays itself out
    // separately.
    val measurer = rememberTextMeasurer()
    // An explicit fontSize wins over the style's size. If both are unspecified, the ceiling is
    // Unspecified and fitNumberToWidth returns it unchanged, so nothing shrinks.
    val ceiling = if (fontSize != TextUnit.Unspecified) fontSize else style.fontSize
    // Each override replaces the style's value only when given. The fit is measured with this
    // style, so it must match what the Text draws apart from size.
    val headStyle = style.copy(
        color = if (color != Color.Unspecified) color else style.color,
        fontSize = ceiling,
        fontWeight = fontWeight ?: style.fontWeight,
        fontFamily = fontFamily ?: style.fontFamily
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // The text-carrying box — the caret-bar overlay matches THIS box's size, and the shrink
        // measures against this same width.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding)) {
            // Scale the number down to fit the line's own width (minus the outer padding)
            // instead of wrapping it onto a second line. The cap is the caller's ceiling.
            val availPx = with(density) { maxWidth.toPx() }
            // This is recomputed whenever the width constraint changes. For example, a 900px line
            // and a number measuring 1200px at 40sp give an estimate of 30sp.
            val fontSizeShrunk =
                fitNumberToWidth(display, ceiling, headStyle, availPx, measurer)
            // Only the size differs from headStyle, so the widths measured during fitting match
            // the Text's own layout.
            val textStyle = headStyle.copy(fontSize = fontSizeShrunk)
            Text(
                text = display,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                style = textStyle,
                onTextLayout = { layout = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(raw) {
                        // Keying pointerInput on raw restarts the detector when raw changes, so
                        // the handlers test the current value.
                        detectTapGestures(
                            onTap = { tapOffset ->
                                // With nothing typed a tap edits nothing; the owner is notified.
                                if (raw.isEmpty()) {
                                    // The caret callback is never invoked while raw is empty.
                                    onEmptyTap()
                                } else {
                                    // A tap that arrives before the first layout for this raw is
                                    // dropped.
                                    layout?.let { laid ->
                                        val displayOffset = laid.getOffsetForPosition(tapOffset)
                                        // The tap position is resolved to a display offset first
                                        // and then converted back to a raw-digit caret, because
                                        // callers work in raw indices.
                                        onCaretChange(
                                            DialerNumberField.displayOffsetToCaret(raw, displayOffset)
                                        )
                                    }
                                }
                            },
                            // Long-press is forwarded to the owner whether or not anything is typed.
                            onLongPress = { onLongPress() }
                        )
                    }
            )
            // A cursor bar drawn at the caret's on-screen boundary — the raw-digit index mapped
            // through the display. Nothing is drawn while raw is empty.
            CaretBar(layout, raw, caretPosition, caretColor)
        }
    }
}

/**
 * Largest font size (units kept) at which [text] fits in [roomPx] pixels, never above
 * [ceiling]. Returns [ceiling] unchanged for empty text, an unspecified ceiling, a non-positive
 * or non-finite width, or text that already fits. Starts from a linear estimate and then only
 * steps down, so the number only ever shrinks to fit.
 */
fun fitNumberToWidth(
    text: String,
    ceiling: TextUnit,
    style: TextStyle,
    roomPx: Float,
    measurer: TextMeasurer
): TextUnit {
    // A non-finite or non-positive room cannot be divided into a meaningful size, so the ceiling
    // is kept.
    if (text.isEmpty() || ceiling == TextUnit.Unspecified || roomPx <= 0f || !roomPx.isFinite()) {
        return ceiling
    }
    val headWidth = numberWidth(text, style.copy(fontSize = ceiling), measurer)
    // A zero width gives no ratio to scale by, and text that already fits stays at the ceiling.
    if (headWidth <= 0f || headWidth <= roomPx) return ceiling

    // A linear estimate first; the bounded loop below steps down while the measured width
    // still overflows.
    var fontSize = fittedNumberFontSize(ceiling.value, headWidth, roomPx)
    // sizeLike keeps the ceiling's unit, so an sp ceiling yields an sp result.
    var measured = numberWidth(text, style.copy(fontSize = sizeLike(ceiling, fontSize)), measurer)
    // Widths are not strictly proportional to size, so a second proportional hop starts from the
    // size that was actually measured.
    if (measured > roomPx) {
        // One more linear hop closes spacing nonlinearities.
        fontSize = fittedNumberFontSize(fontSize, measured, roomPx)
        measured = numberWidth(text, style.copy(fontSize = sizeLike(ceiling, fontSize)), measurer)
    }
    // At most 24 steps of 0.1 units, taking at most 2.4 units further below the estimate.
    var tries = 0
    // Bounded and decreasing, so it always terminates.
    while (measured > roomPx && tries < 24) {
        tries++
        val smaller = (fontSize - 0.1f).coerceAtLeast(0.1f)
        // At the 0.1 floor, subtracting no longer changes the value, so the loop stops instead of
        // repeating the same measurement.
        if (smaller == fontSize) break
        measured = numberWidth(text, style.copy(fontSize = sizeLike(ceiling, smaller)), measurer)
        fontSize = smaller
    }
    // If the tries run out or the floor is reached, this size can still measure wider than roomPx.
    return sizeLike(ceiling, fontSize)
}

/**
 * The size value at which a number measured at [measuredWidthPx] at [sizeValue] fits the
 * available width [roomPx]; never above [sizeValue]. A non-positive width or room, or a number
 * that already fits, yields [sizeValue] unchanged.
 */
fun fittedNumberFontSize(sizeValue: Float, measuredWidthPx: Float, roomPx: Float): Float =
    if (measuredWidthPx <= 0f || roomPx <= 0f || measuredWidthPx <= roomPx) {
        // Example: a size of 40, a measured width of 1200 and a room of 900 give 900/1200 × 40 =
        // 30. The cap keeps rounding from ever raising the size.
        sizeValue
    } else {
        (roomPx / measuredWidthPx * sizeValue).coerceAtMost(sizeValue)
    }

/** Single-line, unwrapped width in pixels of [text] laid out with [style]. */
private fun numberWidth(text: String, style: TextStyle, measurer: TextMeasurer): Float =
    measurer.measure(
        text = text,
        style = style,
        softWrap = false,
        maxLines = 1
    ).size.width.toFloat()

/** A fresh TextUnit with [value] in the unit KIND the [like] size carries (sp stays sp). */
private fun sizeLike(like: TextUnit, value: Float): TextUnit =
    if (like.isSp) value.sp else TextUnit(value, like.type)

/**
 * The static caret bar: 2dp wide and as tall as the cursor rect at the caret. Nothing is drawn
 * before the text is laid out or while raw is empty. The draw lambda is remembered on the inputs
 * that determine it.
 */
@Composable
private fun BoxScope.CaretBar(
    layout: TextLayoutResult?,
    raw: String,
    caretPosition: Int,
    caretColor: Color
) {
    // The lambda captures all four inputs. A new lambda is built only when one of them changes,
    // and that lets the Canvas redraw with the current values.
    val drawCursor: DrawScope.() -> Unit = remember(layout, raw, caretPosition, caretColor) {
        {
            val laid = layout
            if (laid != null && raw.isNotEmpty()) {
                // caretPosition is a raw-digit index, so it is mapped to a display offset before
                // asking the layout for its cursor rectangle.
                val rect = laid.getCursorRect(DialerNumberField.caretToDisplayOffset(raw, caretPosition))
                // The rectangle is in the Text's coordinates. The Text fills the padded box that
                // the Canvas matches, so both share one origin.
                drawRect(
                    color = caretColor,
                    topLeft = Offset(rect.left, rect.top),
                    size = Size(2.dp.toPx(), rect.height)
                )
            }
        }
    }
    // matchParentSize sizes the Canvas to the box after the Text has been measured, so the overlay
    // never changes the box's size.
    Canvas(modifier = Modifier.matchParentSize(), onDraw = drawCursor)
}
