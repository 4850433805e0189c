/*
 * Implements DoomAiLook as a dark console style in which every surface (masthead, panel, tile,
 * insight) is a chamfered plate built with TronChamferSurface. Each plate is filled by doomAiPlate
 * from scheme.surface and the hue's core and edged with a 1dp rim of the core colour at reduced
 * alpha. The band colours passed in are turned once into the sections, softSections and series
 * values the screen reads. Text styles come from TronType, and the two controls (action, chip)
 * clip and border with a TronAngularShape. The masthead is built from this class's own symbol and
 * title, so changing those also changes it.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronChamferSurface
import com.example.ui.components.TronHudOverlay
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiHueScheme
import com.example.ui.theme.DoomAiSection
import com.example.ui.theme.TronAngularShape
import com.example.ui.theme.TronType

/** Console — TRON dark. Chamfered plates, neon line rules and angular chips. */
private class ConsoleLook(
    override val scheme: DoomAiHueScheme,
    band: DoomAiBandColours,
) : DoomAiLook {
    /**
     * Each band part is copied field by field into a DoomAiHue under the same section key. This is
     * built once, when the look is created.
     */
    override val sections: Map<DoomAiSection, DoomAiHue> = band.parts.mapValues { (_, part) ->
        DoomAiHue(core = part.core, heading = part.heading, figure = part.figure, soft = part.soft)
    }
    /**
     * Holds only the soft colour of each part, under the same keys as sections, so both maps cover
     * the same set of sections.
     */
    override val softSections: Map<DoomAiSection, Color> =
        band.parts.mapValues { (_, part) -> part.soft }
    /**
     * How the series is ordered and chosen is left entirely to DoomAiPagePalette.series.
     */
    override val series: List<DoomAiPartColours> = DoomAiPagePalette.series(band)

    @Composable override fun bodyStyle(): TextStyle = TronType.body
    @Composable override fun titleStyle(): TextStyle = TronType.displayName
    @Composable override fun numberStyle(): TextStyle = TronType.displayNumber
    /**
     * Chart labels keep the body font but drop to the small label size from AppTokens.
     */
    @Composable override fun chartLabelStyle(): TextStyle = TronType.body.copy(fontSize = AppTokens.Type.labelSm)
    /**
     * This 8dp angular corner matches the chip's own shape. The action button uses 10dp instead.
     */
    @Composable override fun controlShape(): Shape =
        TronAngularShape(corner = 8.dp)

    /** TRON: no background field is drawn. */
    @Composable override fun field(modifier: Modifier) = Unit

    /** TRON: the HUD overlay with its default settings. */
    @Composable override fun veil(modifier: Modifier) =
        TronHudOverlay(modifier)

    /** TRON: a chamfered plate tinted with the hue, holding the icon, title and period line. */
    @Composable override fun masthead(periodTitle: String, hue: DoomAiHue) {
        // The masthead has the largest chamfer (18dp) and the largest doomAiPlate strength: 0.26,
        // against 0.12 for panels, 0.18 for tiles and 0.20 for insights. That makes it the most
        // strongly tinted plate on the page.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .TronChamferSurface(
                    18.dp,
                    doomAiPlate(scheme.surface, hue.core, 0.26f),
                    hue.core.copy(alpha = 0.85f),
                    1.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.padding(AppTokens.Spacing.lg), verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)) {
                    // A null content description marks the icon as decorative for accessibility.
                    // The icon's tint comes from hue.figure through symbol.
                    symbol(Icons.Default.Insights, null, hue, AppTokens.Icon.lg)
                    // weight(1f) gives the text column all the row width left after the icon, so
                    // long period titles wrap beside the icon instead of pushing it out.
                    Column(modifier = Modifier.weight(1f)) {
                        // The heading text is fixed. Only the period line below varies with
                        // periodTitle.
                        title("Doom AI Call Analytics", hue)
                        Text(
                            "Doom AI - $periodTitle",
                            color = scheme.text.body,
                            style = bodyStyle(),
                        )
                    }
                }
            }
        }
    }

    /** TRON: a short hue rule ahead of the bold section label. */
    @Composable override fun chapter(chapter: DoomAiChapter) {
        // The chapter's section picks the hue. Its core colour paints the rule and its heading
        // colour paints the label.
        val hue = section(chapter.section)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)) {
            // This is a 20 by 2 dp pill-shaped rule that sits before the label.
            Box(modifier = Modifier.size(width = 20.dp, height = 2.dp).background(hue.core, AppShape.pill))
            // maxLines = 1 keeps every chapter label on one line, so longer titles are cut rather
            // than wrapped.
            Text(
                chapter.title,
                color = hue.heading,
                maxLines = 1,
                style = bodyStyle().copy(fontWeight = FontWeight.Bold),
            )
        }
    }

    /** TRON: a chamfered plate with a hue rim over a faint hue tint. */
    @Composable override fun panel(
        modifier: Modifier,
        hue: DoomAiHue,
        compact: Boolean,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        // The caller's modifier is applied before fillMaxWidth and the chamfer, so any padding it
        // carries sits outside the plate.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .TronChamferSurface(
                    12.dp,
                    doomAiPlate(scheme.surface, hue.core, 0.12f),
                    hue.core.copy(alpha = 0.85f),
                    1.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // panelInset(compact) sets the inner padding. compact also centres children
            // horizontally; otherwise they align to the start.
            Column(
                modifier = Modifier.padding(panelInset(compact)),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                horizontalAlignment = if (compact) Alignment.CenterHorizontally else Alignment.Start,
                content = content,
            )
        }
    }

    /** TRON: a compact chamfered tile with its own hue rim and a rule on top. */
    @Composable override fun tile(
        modifier: Modifier,
        hue: DoomAiHue,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        // A tile's rim is fainter than a panel's (0.70 against 0.85 alpha), but its fill is
        // stronger (0.18 against 0.12).
        Box(
            modifier = modifier
                .fillMaxWidth()
                .TronChamferSurface(
                    10.dp,
                    doomAiPlate(scheme.surface, hue.core, 0.18f),
                    hue.core.copy(alpha = 0.70f),
                    1.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.padding(AppTokens.Spacing.md),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
            ) {
                // This full-width 2dp hue rule comes before content(), so it always sits at the
                // top of every tile.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(hue.core, AppShape.pill)
                )
                content()
            }
        }
    }

    /** TRON: titles use the scheme's title colour; the hue is not applied. */
    @Composable override fun title(text: String, hue: DoomAiHue) {
        Text(
            text,
            color = scheme.text.title,
            style = titleStyle(),
        )
    }

    /**
     * A heading is colored with hue.heading in bold body type, like a chapter label but with no
     * line limit.
     */
    @Composable override fun heading(text: String, hue: DoomAiHue) {
        Text(
            text,
            color = hue.heading,
            style = bodyStyle().copy(fontWeight = FontWeight.Bold),
        )
    }

    /**
     * The caller supplies the text style. Only the colour, hue.figure, comes from the look.
     */
    @Composable override fun figure(text: String, style: TextStyle, hue: DoomAiHue, modifier: Modifier) {
        Text(
            text,
            color = hue.figure,
            style = style,
            modifier = modifier,
        )
    }

    @Composable override fun symbol(imageVector: ImageVector, contentDescription: String?, hue: DoomAiHue, size: Dp) {
        Icon(
            imageVector,
            contentDescription = contentDescription,
            tint = hue.figure,
            modifier = Modifier.size(size),
        )
    }

    /**
     * The action ignores context and always takes its accent from the HEADLINE section, because it
     * has no hue parameter.
     */
    @Composable override fun action(label: String, onClick: () -> Unit) {
        val shape = TronAngularShape(corner = 10.dp)
        val accent = section(DoomAiSection.HEADLINE).core
        // The order of modifiers matters here. clip comes before background and clickable, so both
        // the gradient and the touch ripple stay inside the angular shape. The border is drawn
        // with the same shape so it traces the clipped edge. The gradient runs from strength 0.34
        // at the start to 0.12 at the end. heightIn(min = 48.dp) keeps a minimum touch height.
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(shape)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            doomAiPlate(scheme.surface, accent, 0.34f),
                            doomAiPlate(scheme.surface, accent, 0.12f),
                        )
                    )
                )
                .border(1.dp, accent, shape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = accent,
                style = TronType.hudLabel,
                modifier = Modifier.padding(horizontal = AppTokens.Spacing.md, vertical = AppTokens.Spacing.xs),
            )
        }
    }

    /**
     * When selected, a chip shows a 0.24 hue plate, a hue-core border and hue.figure text. When
     * unselected, it shows the bare surface, a caption-coloured border at 0.72 alpha and caption
     * text.
     */
    @Composable override fun chip(label: String, selected: Boolean, hue: DoomAiHue, onClick: () -> Unit) {
        val shape = TronAngularShape(corner = 8.dp)
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(shape)
                .background(if (selected) doomAiPlate(scheme.surface, hue.core, 0.24f) else scheme.surface)
                .border(
                    1.dp,
                    if (selected) hue.core else scheme.text.caption.copy(alpha = 0.72f),
                    shape,
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = if (selected) hue.figure else scheme.text.caption,
                style = TronType.hudLabel,
                modifier = Modifier.padding(horizontal = AppTokens.Spacing.md, vertical = AppTokens.Spacing.xs),
            )
        }
    }

    /**
     * An insight has the smallest chamfer (8dp) and the faintest rim (0.55 alpha). Its text uses
     * the body colour, not the hue.
     */
    @Composable override fun insight(text: String, hue: DoomAiHue) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .TronChamferSurface(
                    8.dp,
                    doomAiPlate(scheme.surface, hue.core, 0.20f),
                    hue.core.copy(alpha = 0.55f),
                    1.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text,
                color = scheme.text.body,
                style = bodyStyle(),
                modifier = Modifier.padding(horizontal = AppTokens.Spacing.sm, vertical = AppTokens.Spacing.xs),
            )
        }
    }

}
