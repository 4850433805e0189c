/*
 * Draws the call action button and supplies a radiant-plate modifier, each styled by the current
 * theme. The button reads WhoCallerThemeStyle.isTron on each composition. In Tron mode it stacks a
 * red radar ring under a white icon and returns early; otherwise it draws a circle filled with the
 * theme's call brush. Both branches share the same test tag and click modifier, so tests find the
 * button in either style. The modifier creates two animated progress values and passes them, with
 * its styling options, to the tronRadiantPlate overload that takes progress values.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurface
import com.example.ui.theme.WhoCallerThemeStyle

@Composable
fun TronCallActionButton(
    icon: ImageVector = Icons.Default.Call,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = false,
    contentDescription: String = "Call",
    modifier: Modifier = Modifier,
) {
    // The icon is only described when the button can actually be clicked.
    val iconDescription = if (onClick != null) contentDescription else null
    // With a null onClick no clickable is attached, so taps are ignored; enabled never affects
    // clickability.
    val interactionModifier = if (onClick != null) {
        Modifier.clickable { onClick() }
    } else {
        Modifier
    }

    if (WhoCallerThemeStyle.isTron) {
        // In Tron mode, enabled only enlarges the box from 64 to 72 dp and thickens the ring
        // stroke from 30 to 34 dp.
        val size = if (enabled) 72.dp else 64.dp
        Box(
            modifier = modifier
                .testTag("call_action_button")
                .size(size)
                .then(interactionModifier),
            contentAlignment = Alignment.Center,
        ) {
            TronCallRadarRing(
                modifier = Modifier.fillMaxSize(),
                color = TronRed,
                strokeWidth = if (enabled) 34.dp else 30.dp,
            )
            TronIcon(
                imageVector = icon,
                contentDescription = iconDescription,
                modifier = Modifier.size(22.dp),
                tint = TronHotWhite,
            )
        }
        // This return keeps the non-Tron circle from also being composed after the Tron layout.
        return
    }

    // The non-Tron button is always 48 dp, whatever enabled says.
    val background = WhoCallerThemeStyle.callButtonBrush()
    val contentColor = WhoCallerThemeStyle.callButtonContentColor()
    Box(
        modifier = modifier
            .testTag("call_action_button")
            .size(48.dp)
            .clip(CircleShape)
            .background(background)
            .then(interactionModifier),
        contentAlignment = Alignment.Center,
    ) {
        TronIcon(
            imageVector = icon,
            contentDescription = iconDescription,
            modifier = Modifier.size(19.dp),
            tint = contentColor,
        )
    }
}

@Composable
fun Modifier.tronRadiantPlate(
    radius: Dp = 16.dp,
    backgroundColor: Color = TronSurface,
    baseBorderColor: Color = TronGold,
    highlightBorderColor: Color = TronGoldBright,
    sweepColor: Color = tronEnergy,
    ambientEnabled: Boolean = true,
    scanSweepEnabled: Boolean = true,
    segmentedFlash: Boolean = true,
): Modifier {
    // Reverse repeat mode makes this breathing value run forward and then back within each 2200 ms
    // leg.
    val ambientProgress = rememberTronFloat(
        targetValue = 1f,
        durationMillis = 2200,
        repeatMode = RepeatMode.Reverse,
        easing = FastOutSlowInEasing,
        label = "tronRadiantPlateBreath",
    )
    // The scan uses a longer 4200 ms period and rememberTronFloat's default repeat mode.
    val scanProgress = rememberTronFloat(
        targetValue = 1f,
        durationMillis = 4200,
        label = "tronRadiantPlateScan",
    )

    // Both animations are created even when ambient or scan effects are disabled. The arguments
    // are positional, so their order must match the overload's parameters.
    return tronRadiantPlate(
        ambientProgress,
        scanProgress,
        radius,
        backgroundColor,
        baseBorderColor,
        highlightBorderColor,
        sweepColor,
        ambientEnabled,
        scanSweepEnabled,
        segmentedFlash,
    )
}
