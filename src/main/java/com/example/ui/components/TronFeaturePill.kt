/*
 * Renders a tappable pill holding an 18dp icon and a one-line label, styled in one of two ways
 * depending on WhoCallerThemeStyle.isTron(). The Tron branch draws a chamfered radiant plate with a
 * bloom and icon glow, all driven by one shared breath value from the radiance state. The other
 * branch uses a plain surfaceVariant fill clipped to AppShape.pill. Both branches share one
 * interaction source, which feeds the click handler and the energy press effect.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText

/** Radiant pill button with an icon and a single-line label. */
@Composable
fun TronFeaturePill(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    testTag: String? = null,
    energyPair: TronEnergyPair? = null,
    maxWidth: Dp? = null,
    radiance: TronRadianceState? = null,
) {
    val isTron = WhoCallerThemeStyle.isTron()
    val pressInteraction = remember { MutableInteractionSource() }
    val pressState = rememberTronPressState(pressInteraction)
    // The caller's radiance wins, then the composition local, and only then a still radiance
    // remembered here.
    val radianceState = radiance ?: LocalTronConsoleLight.current ?: rememberStillTronRadiance()
    val pillShape = if (isTron) TronCutShape(10.dp) else AppShape.pill
    val fill = if (isTron) TronSurfaceVariant else MaterialTheme.colorScheme.surfaceVariant
    val textColor = if (isTron) TronText else MaterialTheme.colorScheme.onSurface
    // The Elvis binds inside the Tron branch: energyPair.core if present, otherwise TronGold.
    val iconTint = if (isTron) energyPair?.core ?: TronGold else MaterialTheme.colorScheme.onSurfaceVariant
    // The 45% alpha reaches the non-Tron fill, the bloom, the icon tint and the label colour, but
    // not the Tron plate.
    val accentAlpha = if (enabled) 1f else 0.45f
    // The 48dp minimum height holds even when the padded content is shorter; the test tag is
    // attached only when one is given.
    val sizedModifier = modifier
        .heightIn(min = 48.dp)
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
    // The plate is always drawn unpressed and unselected; press feedback comes only from
    // tronEnergyPress further down the chain.
    val baseBorder = if (isTron) {
        Modifier.tronRadiantPlate(
            breath = radianceState.breath,
            scan = radianceState.scan,
            inset = 10.dp,
            fill = fill,
            accent = TronGold,
            edge = TronGoldBright,
        )
    } else {
        Modifier.background(fill.copy(alpha = accentAlpha), pillShape)
    }
    // The order matters: the plate is applied before the clip, while the bloom sits after it and
    // so is clipped to the shape. Because padding comes last, the background and click area
    // include the 14dp by 10dp inset.
    val themedModifier = sizedModifier
        .then(baseBorder)
        .clip(pillShape)
        .then(
            if (isTron) {
                // This uses the same yellow default as the icon glow, so the bloom and the glow
                // match when no energyPair is given.
                Modifier.tronRadiantBloomStack(
                    breath = radianceState.breath,
                    energies = listOf(energyPair ?: TronRadiance.yellow),
                    anchor = TronRadianceAnchor.TopLeft,
                    intensity = accentAlpha,
                )
            } else {
                Modifier
            },
        )
        .clickable(
            interactionSource = pressInteraction,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
        .tronEnergyPress(pressState)
        .padding(horizontal = 14.dp, vertical = 10.dp)

    Row(
        modifier = themedModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        TronIcon(
            icon = icon,
            contentDescription = null,
            tint = iconTint.copy(alpha = accentAlpha),
            size = 18.dp,
            energyPairs = if (isTron) listOf(energyPair ?: TronRadiance.yellow) else emptyList(),
            breath = radianceState.breath,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = textColor.copy(alpha = accentAlpha),
            style = TronType.hudLabel,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = if (maxWidth != null) {
                Modifier.widthIn(max = maxWidth)
            } else {
                // With fill = false the label can shrink and ellipsize in a narrow row without
                // stretching the pill to full width.
                Modifier.weight(1f, fill = false)
            },
        )
    }
}
