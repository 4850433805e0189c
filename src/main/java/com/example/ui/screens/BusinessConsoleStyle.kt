/*
 * The console (TRON) treatment of the business CRM cards: panel shapes, edge and pill colours and
 * title text for the enquiry, pipeline and business cards. Each helper takes the value the card
 * uses in the ordinary themes and returns it unchanged there; under the TRON theme style it
 * returns the console counterpart instead: a chamfered TronAngularShape, a cyan edge, a dark
 * console fill, or text in the card's console colour.
 */
package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronAngularShape
import com.example.ui.theme.TronGlowCyan
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSeparator
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.WhoCallerThemeStyle

/** [shape] in the ordinary themes; a chamfered plate cut at [cornerRadius] under TRON. */
@Composable
fun businessPanelShape(shape: Shape, cornerRadius: Dp): Shape =
    if (WhoCallerThemeStyle.isTron()) TronAngularShape(cut = cornerRadius) else shape

/** [shape] in the ordinary themes; a chamfered plate cut at [cut] under TRON. */
@Composable
fun pipelinePanelShape(shape: Shape, cut: Dp): Shape =
    if (WhoCallerThemeStyle.isTron()) TronAngularShape(cut = cut) else shape

/** This shape in the ordinary themes; a chamfered plate cut at [cut] under TRON. */
@Composable
@JvmName("shapePipelinePanelShape")
fun Shape.pipelinePanelShape(cut: Dp): Shape = pipelinePanelShape(this, cut)

/** [shape] in the ordinary themes; a chamfered plate cut at [cut] under TRON. */
@Composable
fun enquiryPanelShape(shape: Shape, cut: Dp): Shape = pipelinePanelShape(shape, cut)

/** [color] in the ordinary themes; the console's cyan rule under TRON. */
@Composable
fun pipelineConsoleEdge(color: Color): Color = if (WhoCallerThemeStyle.isTron()) TronSeparator else color

/** This colour in the ordinary themes; the console's cyan rule under TRON. */
@Composable
@JvmName("colorPipelineConsoleEdge")
fun Color.pipelineConsoleEdge(): Color = pipelineConsoleEdge(this)

/** [color] in the ordinary themes; the console's cyan rule under TRON. */
@Composable
fun businessConsoleEdge(color: Color): Color = pipelineConsoleEdge(color)

/** [color] in the ordinary themes; the console's cyan rule under TRON. */
@Composable
fun enquiryConsoleEdge(color: Color): Color = pipelineConsoleEdge(color)

/**
 * A card's status rail: a 4dp bar in [color] down the leading edge (the console's cyan rule under
 * TRON), drawn behind the content.
 */
@Composable
fun Modifier.pipelineConsoleRail(color: Color): Modifier {
    val rail = pipelineConsoleEdge(color)
    return drawBehind { drawRect(rail, size = Size(4.dp.toPx(), size.height)) }
}

/** The enquiry cards' status rail; see [pipelineConsoleRail]. */
@Composable
fun Modifier.enquiryConsoleRail(color: Color): Modifier = pipelineConsoleRail(color)

/** [color] in the ordinary themes; the recessed console surface under TRON. */
@Composable
fun businessPillFill(color: Color): Color = if (WhoCallerThemeStyle.isTron()) TronSurfaceVariant else color

/** [color] in the ordinary themes; the console's glowing cyan edge under TRON. */
@Composable
fun businessPillEdge(color: Color): Color = if (WhoCallerThemeStyle.isTron()) TronGlowCyan else color

/**
 * A card's title text: [color] in the ordinary themes, [tronColor] under TRON. A positive [cut]
 * frames the text in a chamfered console outline under TRON.
 */
@Composable
fun pipelineConsoleText(
    text: String,
    modifier: Modifier = Modifier,
    tronColor: Color = TronGold,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    cut: Dp = 0.dp,
) {
    val tron = WhoCallerThemeStyle.isTron()
    val framed = if (tron && cut > 0.dp) {
        modifier
            .border(1.dp, tronColor.copy(alpha = 0.5f), TronAngularShape(cut = cut))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    } else {
        modifier
    }
    Text(
        text = text,
        modifier = framed,
        color = if (tron) tronColor else color,
        style = style,
        maxLines = maxLines,
        overflow = overflow,
    )
}

/** A card's title text: [color] in the ordinary themes, [tronColor] under TRON. */
@Composable
fun enquiryConsoleText(
    text: String,
    modifier: Modifier = Modifier,
    tronColor: Color = TronGold,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    cut: Dp = 0.dp,
) = pipelineConsoleText(text, modifier, tronColor, style, color, maxLines, overflow, cut)
