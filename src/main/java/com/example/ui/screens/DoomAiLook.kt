/*
 * The visual vocabulary of the call analytics page. A look holds the page's hue scheme and the
 * colours of each section, and draws every page element (masthead, chapter rule, panel, tile,
 * heading, figure, symbol, action, chip, insight) in its own style. ConsoleLook draws them as
 * TRON chamfered plates and OrdinaryLook as plain Material cards; doomAiLook() picks one from the
 * live theme style. The cards of the page only call these members, so they look right in either.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiHueScheme
import com.example.ui.theme.DoomAiSection

/** One style of the call analytics page. */
internal interface DoomAiLook {
    /** Ink ramp, chrome and series hues of the page surface. */
    val scheme: DoomAiHueScheme

    /** The hue of each section. */
    val sections: Map<DoomAiSection, DoomAiHue>

    /** The soft (recessed) colour of each section. */
    val softSections: Map<DoomAiSection, Color>

    /** The section colour groups in chart-series order. */
    val series: List<DoomAiPartColours>

    /** The hue of [section]; the headline hue stands in for a section the band leaves out. */
    fun section(section: DoomAiSection): DoomAiHue =
        sections[section] ?: sections[DoomAiSection.HEADLINE] ?: sections.values.first()

    /** The soft colour of [section], falling back to its hue's soft role. */
    fun soft(section: DoomAiSection): Color = softSections[section] ?: section(section).soft

    /** The four colours of [section] as one group. */
    fun part(section: DoomAiSection): DoomAiPartColours =
        section(section).let { DoomAiPartColours(it.core, it.heading, it.figure, soft(section)) }

    @Composable fun bodyStyle(): TextStyle
    @Composable fun titleStyle(): TextStyle
    @Composable fun numberStyle(): TextStyle
    @Composable fun chartLabelStyle(): TextStyle

    /** Small print under figures; the chart label size. */
    @Composable fun captionStyle(): TextStyle = chartLabelStyle()

    @Composable fun controlShape(): Shape

    /** The background drawn behind the page. */
    @Composable fun field(modifier: Modifier)

    /** The overlay drawn above the page. */
    @Composable fun veil(modifier: Modifier)

    /** The page head: a fixed heading above the period line [periodTitle], tinted with [eyebrow]. */
    @Composable fun masthead(periodTitle: String, eyebrow: DoomAiHue)

    /** A chapter rule and label ahead of the chapter's cards. */
    @Composable fun chapter(chapter: DoomAiChapter)

    @Composable fun panel(
        modifier: Modifier = Modifier,
        hue: DoomAiHue,
        compact: Boolean = false,
        content: @Composable ColumnScope.() -> Unit,
    )

    @Composable fun tile(modifier: Modifier, hue: DoomAiHue, content: @Composable ColumnScope.() -> Unit)
    @Composable fun title(text: String, hue: DoomAiHue)
    @Composable fun heading(text: String, hue: DoomAiHue)
    @Composable fun figure(text: String, style: TextStyle, hue: DoomAiHue, modifier: Modifier = Modifier)
    @Composable fun symbol(imageVector: ImageVector, contentDescription: String?, hue: DoomAiHue, size: Dp)
    @Composable fun action(label: String, onClick: () -> Unit)
    @Composable fun chip(label: String, selected: Boolean, hue: DoomAiHue, onClick: () -> Unit)
    @Composable fun insight(text: String, hue: DoomAiHue)
}
