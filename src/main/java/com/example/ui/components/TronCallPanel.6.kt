package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronType
import com.example.ui.theme.tronAmber
import com.example.ui.theme.tronAmberBright
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

@Composable
private fun TronCallWaveform(
    modifier: Modifier = Modifier,
    color: Color = tronAmberBright,
    barCount: Int = 26,
) {
    val t = rememberTronFloat(1500, 0f, 1f, label = "tronCallWaveformPhase")
    val glow = remember(color) { color.copy(alpha = 0.95f) }
    val ghost = remember(color) { color.copy(alpha = 0.2f) }
    // Each bar is drawn twice: a wide faint stroke under a thin bright one.
    val drawScope: DrawScope.() -> Unit = remember(t, ghost, glow, barCount) { bars@{
        // With zero width or height there is no area to draw into, so the bars are skipped.
        if (size.width <= 0f || size.height <= 0f) return@bars
        val w = size.width
        val cols = barCount.toFloat()
        val bw = w / cols
        val mid = size.height / 2f
        // Multiplying by 2π means a value of 1 gives a full sine turn.
        val phase = t.value * (2f * PI.toFloat())
        for (i in 0 until barCount) {
            val x = i.toFloat()
            // sin runs from -1 to 1, so s stays within 0 to 1; for bar 0 at phase 0, s is 0.5.
            val s = 0.5f + 0.5f * sin(((x / cols) * 5.6f + phase) * 1.7f)
            // Bars span 16% to 100% of the height, never vanishing; s of 0.5 gives 58%.
            val h = size.height * (0.16f + 0.84f * s)
            // Centres each bar in its column: width 260 with 26 bars gives bw 10, so bar 0 sits at
            // x 5.
            val cx = x * bw + bw / 2f
            // a and b sit evenly above and below the vertical middle, so bars grow outward from
            // the centre line.
            val a = mid - h / 2f
            val b = mid + h / 2f
            drawLine(
                color = ghost,
                start = Offset(cx, a),
                end = Offset(cx, b),
                strokeWidth = 7f,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = glow,
                start = Offset(cx, a),
                end = Offset(cx, b),
                strokeWidth = 2.6f,
                cap = StrokeCap.Round,
            )
        }
    } }
    Canvas(modifier = modifier, onDraw = drawScope)
}

@Composable
private fun TronCallSimBadge(label: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .drawWithCache {
                // The corner cut is 5dp, clamped to half the shorter side so it cannot exceed
                // small badges.
                val cut = 5.dp.toPx().coerceIn(0f, min(size.width, size.height) / 2f)
                val path = tronCallCutPath(size, cut)
                val sw = 1.dp.toPx()
                val strokeStyle = Stroke(width = sw, miter = 4f, join = StrokeJoin.Miter)
                // The translucent fill is drawn first so the solid outline stays on top of it.
                onDrawBehind {
                    drawPath(
                        path = path,
                        color = tronAmber.copy(alpha = 0.16f),
                    )
                    drawPath(
                        path = path,
                        color = tronAmber,
                        style = strokeStyle,
                    )
                }
            }
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The label sits inside the 9dp and 4dp padding, while the cut outline covers the padded
        // area.
        Text(
            text = label,
            color = tronAmberBright,
            style = TronType.hudCaption,
        )
    }
}
