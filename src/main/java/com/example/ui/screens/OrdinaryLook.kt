/*
 * OrdinaryLook implements DoomAiLook by drawing each page element with plain Material 3 cards,
 * surfaces, icons and text. Its section, soft-colour and series tables are built once, at
 * construction, from the band colours. Most composables take a DoomAiHue: its core colour tints
 * container fills and borders, heading colours headings, and figure colours numbers, icons and
 * selected chip labels. Every container follows one recipe: a fill from doomAiPlate over
 * scheme.surface at a given weight, plus a one-pixel border of the core colour at reduced alpha.
 * Text styles come from MaterialTheme typography, so they follow the active theme.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiHueScheme
import com.example.ui.theme.DoomAiSection

/**
 * The band is a plain constructor parameter, not a property, so it is read only while the tables
 * below are built and is not kept afterwards.
 */
private class OrdinaryLook(
    override val scheme: DoomAiHueScheme,
    band: DoomAiBandColours,
) : DoomAiLook {
    /**
     * Each section's four part colours are copied into a DoomAiHue under the same key, so this map
     * has exactly the keys of band.parts; a section absent from the band is absent here too.
     */
    override val sections: Map<DoomAiSection, DoomAiHue> = band.parts.mapValues { (_, part) ->
        DoomAiHue(core = part.core, heading = part.heading, figure = part.figure, soft = part.soft)
    }
    /**
     * Keeps only each part's soft colour, the same value as sections[key].soft, for callers that
     * need just that colour.
     */
    override val softSections: Map<DoomAiSection, Color> = band.parts.mapValues { it.value.soft }
    /**
     * The order and length of the series come from DoomAiPagePalette.series; it is computed once
     * per instance, not on each recomposition.
     */
    override val series: List<DoomAiPartColours> = DoomAiPagePalette.series(band)

    // The ordinary look paints no backdrop and no veil.
    @Composable
    override fun field(modifier: Modifier) = Unit

    @Composable
    override fun veil(modifier: Modifier) = Unit

    @Composable
    override fun masthead(periodTitle: String, hue: DoomAiHue) {
        // weight(1f) gives the text column all width left after the large icon, so a long period
        // title wraps instead of pushing the icon off the row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            symbol(Icons.Default.Insights, contentDescription = null, hue = hue, size = AppTokens.Icon.lg)
            Column(modifier = Modifier.weight(1f)) {
                title("Doom AI Call Analytics", hue)
                Text(
                    text = "Doom AI - $periodTitle",
                    style = bodyStyle(),
                    color = scheme.text.body,
                )
            }
        }
    }

    /**
     * chip() clips and shapes with AppShape.chip as well, so changing this shape alone would make
     * controls and chips differ.
     */
    @Composable
    override fun controlShape(): Shape = AppShape.chip

    // A bold one-line heading over a one-pixel rule.
    @Composable
    override fun chapter(chapter: DoomAiChapter) {
        // Only the title colour depends on the chapter's section; the rule below uses the shared
        // scheme border, so every chapter's divider looks the same.
        val hue = section(chapter.section)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
        ) {
            Text(
                text = chapter.title,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = hue.heading,
                maxLines = 1,
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(scheme.border),
            )
        }
    }

    @Composable
    override fun panel(
        modifier: Modifier,
        hue: DoomAiHue,
        centered: Boolean,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        // Container weights passed to doomAiPlate in this class: panel 0.07, action 0.12, tile
        // 0.14, selected chip 0.16, insight 0.18. Border alphas: panel 0.38, tile 0.32, insight
        // 0.3, action 0.55, selected chip 0.7.
        Card(
            modifier = modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = doomAiPlate(scheme.surface, hue.core, 0.07f)),
            border = BorderStroke(1.dp, hue.core.copy(alpha = 0.38f)),
            shape = AppShape.card,
        ) {
            // centered changes both the inset given by panelInset and the horizontal alignment of
            // the children, so the two stay in step.
            Column(
                modifier = Modifier.padding(panelInset(centered)),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
                content = content,
            )
        }
    }

    @Composable
    override fun tile(modifier: Modifier, hue: DoomAiHue, content: @Composable ColumnScope.() -> Unit) {
        // A tile uses the smaller innerPanel shape and a fixed md padding, and its plate weight is
        // twice the panel's (0.14 against 0.07).
        Surface(
            modifier = modifier.fillMaxWidth(),
            color = doomAiPlate(scheme.surface, hue.core, 0.14f),
            border = BorderStroke(1.dp, hue.core.copy(alpha = 0.32f)),
            shape = AppShape.innerPanel,
        ) {
            Column(
                modifier = Modifier.padding(AppTokens.Spacing.md),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
                content = content,
            )
        }
    }

    @Composable
    override fun title(text: String, hue: DoomAiHue) {
        Text(
            text = text,
            style = titleStyle(),
            color = scheme.text.title,
        )
    }

    @Composable
    override fun heading(text: String, hue: DoomAiHue) {
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            color = hue.heading,
        )
    }

    @Composable
    override fun figure(text: String, style: TextStyle, hue: DoomAiHue, modifier: Modifier) {
        // Only the colour is fixed here; the caller picks the size through style, for example
        // numberStyle() or chartLabelStyle() from this class.
        Text(
            text = text,
            modifier = modifier,
            style = style,
            color = hue.figure,
        )
    }

    @Composable
    override fun symbol(imageVector: ImageVector, contentDescription: String?, hue: DoomAiHue, size: Dp) {
        // The icon shares the hue's figure colour, so icons match the numbers they sit next to;
        // size sets both width and height.
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(size),
            tint = hue.figure,
        )
    }

    @Composable
    override fun action(label: String, onClick: () -> Unit) {
        // Actions are coloured from scheme.accent, not a section hue, so every action button looks
        // the same on any section.
        val accent = scheme.accent
        Surface(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(AppShape.button)
                .clickable(onClick = onClick),
            color = doomAiPlate(scheme.surface, accent, 0.12f),
            border = BorderStroke(1.dp, accent.copy(alpha = 0.55f)),
            shape = AppShape.button,
        ) {
            Box(
                modifier = Modifier.padding(
                    horizontal = AppTokens.Spacing.md,
                    vertical = AppTokens.Spacing.xs,
                ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    color = accent,
                    maxLines = 1,
                )
            }
        }
    }

    @Composable
    override fun chip(label: String, selected: Boolean, hue: DoomAiHue, onClick: () -> Unit) {
        Surface(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(AppShape.chip)
                .clickable(onClick = onClick),
            color = if (selected) doomAiPlate(scheme.surface, hue.core, 0.16f) else scheme.surfaceVariant,
            border = BorderStroke(1.dp, if (selected) hue.core.copy(alpha = 0.7f) else scheme.border),
            shape = AppShape.chip,
        ) {
            Box(
                modifier = Modifier.padding(
                    horizontal = AppTokens.Spacing.md,
                    vertical = AppTokens.Spacing.xs,
                ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (selected) hue.figure else scheme.text.caption,
                    maxLines = 1,
                )
            }
        }
    }

    @Composable
    override fun insight(text: String, hue: DoomAiHue) {
        // An insight gets the strongest plate weight here (0.18) and spans the full width, with
        // body-styled text in the scheme body colour.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = doomAiPlate(scheme.surface, hue.core, 0.18f),
            border = BorderStroke(1.dp, hue.core.copy(alpha = 0.3f)),
            shape = AppShape.innerPanel,
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(
                    horizontal = AppTokens.Spacing.sm,
                    vertical = AppTokens.Spacing.xs,
                ),
                style = bodyStyle(),
                color = scheme.text.body,
            )
        }
    }

    @Composable
    override fun bodyStyle(): TextStyle = MaterialTheme.typography.bodyMedium

    @Composable
    override fun titleStyle(): TextStyle = MaterialTheme.typography.headlineSmall

    @Composable
    override fun chartLabelStyle(): TextStyle = MaterialTheme.typography.labelSmall

    @Composable
    override fun numberStyle(): TextStyle = MaterialTheme.typography.headlineMedium
}
