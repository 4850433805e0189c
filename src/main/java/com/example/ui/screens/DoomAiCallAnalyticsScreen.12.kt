/*
 * Draws a bar chart onto a canvas and supplies the date controls for choosing a range.
 * drawColumnChart scales each value against a given maximum, then passes the peak number to
 * drawValue and the axis labels to drawAxis, which both measure their text and keep it inside the
 * canvas. DateRow is a tappable row that shows a caption and a formatted date. DatePickerHost
 * opens a platform date picker while its visible flag is true, reports the chosen day as epoch
 * milliseconds, and closes the dialog when it is hidden or leaves composition.
 */
package com.example.ui.screens

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiSection
import java.util.Calendar

/**
 * Draws the column chart: one bar per value scaled against [maxValue], the peak value above its
 * bar and the axis labels below the baseline. When [dimColor] is set, every bar except
 * [highlighted] uses it instead of its hue.
 */
private fun DrawScope.drawColumnChart(
    values: List<Int>,
    measurer: TextMeasurer,
    valueStyle: TextStyle,
    maxValue: Int,
    axisStyle: TextStyle,
    labelIndices: List<Int>,
    hues: List<DoomAiPartColours>,
    dimColor: Color?,
    highlighted: Int,
    labels: List<String>
) {
    val count = values.size
    val bottomGap = 15.dp.toPx()
    val topGap = 18.dp.toPx()
    val baseline = size.height - bottomGap
    // The floor of 1 keeps the drawing height positive when the canvas is shorter than the 33dp
    // taken by the two gaps.
    val chartHeight = (baseline - topGap).coerceAtLeast(1f)
    // Each value gets an equal slot, for example 300px wide with 30 values gives 10px slots.
    val slot = size.width / count
    val gap = if (count > 20) 1.5f else 3f
    // With 30 values the gap is 1.5px, so each bar is 8.5px wide and starts 0.75px into its slot,
    // which centres it.
    val barWidth = (slot - gap).coerceAtLeast(1f)
    values.forEachIndexed { index, value ->
        if (value > 0) {
            // A value equal to maxValue fills the whole chartHeight, for example 5 of 20 with a
            // 200px chart gives a 50px bar.
            val barHeight = value.toFloat() / maxValue * chartHeight
            var colour = hueAt(hues, index).core
            // A highlighted index outside the list, such as -1, leaves every bar dimmed.
            if (dimColor != null && index != highlighted) {
                colour = dimColor
            }
            drawRect(
                colour,
                Offset(index * slot + gap / 2f, baseline - barHeight),
                Size(barWidth, barHeight)
            )
        }
    }
    // Only the first bar reaching the maximum gets its value printed.
    val peak = values.indexOf(maxValue)
    // indexOf returns -1 when no value equals maxValue, so in that case no number is printed.
    if (peak >= 0) {
        // The number sits 14dp above the top of the chart area, clamped at 0 so it never starts
        // above the canvas.
        drawValue(
            measurer,
            valueStyle,
            maxValue.toString(),
            peak * slot + slot / 2f,
            (baseline - chartHeight - 14.dp.toPx()).coerceAtLeast(0f)
        )
    }
    // An index outside labels still gets its slot position but draws an empty string.
    drawAxis(
        measurer,
        axisStyle,
        labelIndices.map { index ->
            (index * slot + slot / 2f) to (if (index >= 0 && index < labels.size) labels[index] else "")
        },
        baseline + 2.dp.toPx()
    )
}

/** Draws each label centred on its x position, kept inside the canvas width. */
private fun DrawScope.drawAxis(
    measurer: TextMeasurer,
    style: TextStyle,
    labels: List<Pair<Float, String>>,
    top: Float
) {
    for ((centre, text) in labels) {
        val result = measurer.measure(text, style)
        // The left edge is clamped to 0..width−textWidth, so a 40px label centred at x=5 starts at
        // 0. A label wider than the canvas always starts at 0.
        drawText(
            result,
            topLeft = Offset(
                (centre - result.size.width / 2f).coerceIn(0f, (size.width - result.size.width).coerceAtLeast(0f)),
                top
            )
        )
    }
}

/** Draws [value] centred on [centre], kept inside the canvas width. */
private fun DrawScope.drawValue(
    measurer: TextMeasurer,
    style: TextStyle,
    value: String,
    centre: Float,
    top: Float
) {
    // This uses the same clamping as drawAxis, so the peak number over an edge bar stays fully
    // visible.
    val result = measurer.measure(value, style)
    drawText(
        result,
        topLeft = Offset(
            (centre - result.size.width / 2f).coerceIn(0f, (size.width - result.size.width).coerceAtLeast(0f)),
            top
        )
    )
}

/**
 * A clickable date row: the caption [label] at a fixed width, followed by the formatted [value].
 */
@Composable
private fun DateRow(
    look: DoomAiLook,

    label: String,

    value: String,

    onClick: () -> Unit
) {
    val scheme = look.scheme
    val accent = look.section(DoomAiSection.HEADLINE)
    val shape = look.controlShape()
    // Clipping first makes the fill and the click ripple follow the control shape, and the accent
    // border is drawn at 45% alpha.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(scheme.surfaceVariant)
            .border(1.dp, accent.core.copy(alpha = 0.45f), shape)
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AppTokens.Spacing.md, vertical = AppTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 52dp caption width makes the value start at the same x in every row.
            Text(
                text = label,
                style = look.bodyStyle(),
                color = scheme.text.caption,
                modifier = Modifier.width(52.dp)
            )
            Text(
                text = value,
                style = look.bodyStyle(),
                color = scheme.text.body,
                maxLines = 1,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Shows a platform date picker dialog while [visible]. The initial date is taken from [selected]
 * when [visible] changes; the dialog is dismissed when the effect is disposed.
 */
@Composable
private fun DatePickerHost(
    visible: Boolean,

    selected: Long,

    onPicked: (Long) -> Unit,

    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // selected is read only when visible changes, so later changes to selected while the dialog is
    // open do not re-key the effect and reopen it.
    val initial = remember(visible) { selected }
    DisposableEffect(visible, initial) {
        // While hidden, no dialog is made and disposal does nothing.
        if (!visible) return@DisposableEffect onDispose { }
        val calendar = Calendar.getInstance().apply { timeInMillis = initial }
        val dialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                val picked = Calendar.getInstance().apply {
                    // clear() drops the current time of day, so the result is local midnight of
                    // the chosen date.
                    clear()
                    set(year, month, dayOfMonth)
                }
                onPicked(picked.timeInMillis)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        dialog.setOnDismissListener { onDismiss() }
        dialog.show()
        onDispose {
            // The listener is removed before dismissing, so a dialog closed by this code, because
            // it was hidden or left composition, does not call onDismiss.
            dialog.setOnDismissListener(null)
            dialog.dismiss()
        }
    }
}
