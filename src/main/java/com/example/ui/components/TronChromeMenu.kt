/*
 * Builds themed menu pieces: a dropdown container, menu rows and a wrapping row of pills, each
 * picking colors by whether the Tron style is active. TronConsoleDropdownMenu hosts rows through
 * its ColumnScope content; on Tron it wraps them in a gradient-washed Column, otherwise it uses
 * Material surface colors and an outline border. Each row owns its own interaction source, which
 * feeds both click handling and the press-energy state behind the flash backdrop. Rows and pills
 * share no state beyond the theme check.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextSecondary

@Composable
fun TronConsoleDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The theme is read once per composition and decides the container color, the border and
    // whether the wash wrapper is used.
    val isTron = WhoCallerThemeStyle.isTron()
    val menuShape = AppShape.innerPanel
    val containerColor = if (isTron) TronSurface.copy(alpha = 0.97f) else MaterialTheme.colorScheme.surfaceContainerHigh
    // Only non-Tron menus get an outline; Tron passes a null border.
    val menuBorder = if (isTron) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    // Both elevations are zero, so no tonal tint or shadow changes the chosen container color.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        scrollState = scrollState,
        shape = menuShape,
        containerColor = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = menuBorder,
    ) {
        if (isTron) {
            // The single Column gives the wash one drawing area behind all rows, and because its
            // lambda is a ColumnScope the caller's content still receives a ColumnScope.
            Column(modifier = Modifier.tronMenuLightWash()) {
                content()
            }
        } else {
            content()
        }
    }
}

// Draws a vertical energy gradient behind the menu content; starts from a fresh Modifier
private fun Modifier.tronMenuLightWash(): Modifier =
    Modifier.drawWithCache {
        // The brush is built inside drawWithCache, so it is rebuilt only when the cache is
        // invalidated. With no start or end given, it spans the full height, fading from
        // 0.16-alpha energy at the top to transparent at the bottom.
        val gradient = Brush.verticalGradient(
            colors = listOf(
                TronEnergy.copy(alpha = 0.16f),
                TronEnergyDeep.copy(alpha = 0.05f),
                Color.Transparent,
            ),
        )
        onDrawBehind {
            drawRect(gradient)
        }
    }

@Composable
fun TronConsoleMenuRow(
    label: String,
    onClick: () -> Unit,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    iconColor: Color? = null,
    selected: Boolean = false,
    showDivider: Boolean = true,
    trailing: @Composable (() -> Unit)? = null,
) {
    val isTron = WhoCallerThemeStyle.isTron()
    // An explicit iconColor overrides both theme defaults.
    val iconTint = iconColor ?: if (isTron) TronGold else MaterialTheme.colorScheme.onSurface
    // Selection outranks the theme, so a selected Tron row gets TronGoldBright and an unselected
    // one gets TronText.
    val labelColor = when {
        selected -> if (isTron) TronGoldBright else MaterialTheme.colorScheme.primary
        isTron -> TronText
        else -> MaterialTheme.colorScheme.onSurface
    }
    val subtitleColor = if (isTron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant
    val dividerColor = if (isTron) TronGold.copy(alpha = 0.18f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)
    // Press state of the row, used for the energy press effect and flash backdrop
    val rowInteraction = remember { MutableInteractionSource() }
    // The press state reads the same source that clickable writes to, so pressing the row drives
    // the energy value.
    val press = rememberTronPressState(rowInteraction)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(interactionSource = rowInteraction, indication = null, role = Role.Button, onClick = onClick)
            .tronEnergyPress(press)
            // Energy flash backdrop — a horizontal gradient whose alpha follows the press energy.
            // Only drawn on Tron while the energy is above zero. The energy multiplies the
            // gradient's own 0.18 alpha, so an energy of 0.5 gives an effective peak of 0.09.
            .drawBehind {
                if (isTron && press.energy > 0f) {
                    drawRect(
                        Brush.horizontalGradient(
                            colors = listOf(
                                TronEnergy.copy(alpha = 0.18f),
                                Color.Transparent,
                            ),
                        ),
                        alpha = press.energy,
                    )
                }
            }
            .heightIn(min = 48.dp)
            .padding(start = 14.dp, top = 9.dp, end = 14.dp, bottom = 9.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description marks the icon as decorative, so the label carries the
            // meaning.
            TronIcon(icon, null, tint = iconTint, size = 20.dp)
            Spacer(Modifier.width(12.dp))
            // Both branches weight the label to 1f, so it takes the width left after the 20dp icon
            // and the 12dp spacer.
            if (isTron) {
                // Tron rows: gold glow when selected, dim energy glow otherwise
                val neonEnergy = if (selected) TronGold else TronEnergy.copy(alpha = 0.45f)
                TronNeonText(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = labelColor,
                    glowColor = neonEnergy,
                    style = TronType.hudLabel,
                    glowRadius = 6.dp,
                )
            } else {
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = labelColor,
                    style = TronType.hudLabel,
                )
            }
        }
        // A null, empty or whitespace-only subtitle is skipped entirely.
        if (!subtitle.isNullOrBlank()) {
            // The 32dp start inset equals the 20dp icon plus the 12dp spacer, which lines the
            // subtitle up under the label.
            Text(
                text = subtitle,
                modifier = Modifier.padding(start = 32.dp),
                color = subtitleColor,
                style = TronType.hudCaption,
            )
        }
        if (trailing != null) {
            // The trailing slot uses the same 32dp inset as the subtitle, plus 2dp more on top.
            Box(
                modifier = Modifier.padding(start = 32.dp, top = 2.dp),
                contentAlignment = Alignment.TopStart,
            ) { trailing() }
        }
        // The divider's 9dp top padding is added to the Column's 3dp spacing, so it sits 12dp
        // below the previous child.
        if (showDivider) {
            // Solid one-pixel divider below the row content
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 9.dp)
                    .height(1.dp)
                    .background(dividerColor),
            )
        }
    }
}

@Composable
fun TronConsolePillRow(
    pills: List<TronConsolePill>,
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp = 8.dp,
    verticalSpacing: Dp = 8.dp,
) {
    // At most three pills go in a line; seven pills wrap as 3, 3 and 1, or into more lines if the
    // width runs out first.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
        verticalArrangement = Arrangement.spacedBy(verticalSpacing),
        maxItemsInEachRow = 3,
    ) {
        // Pills render in list order, and each pill's fields pass straight to TronFeaturePill; an
        // empty list renders an empty FlowRow.
        pills.forEach { pill ->
            TronFeaturePill(
                label = pill.label,
                icon = pill.icon,
                onClick = pill.onClick,
                enabled = pill.enabled,
                testTag = pill.testTag,
            )
        }
    }
}
