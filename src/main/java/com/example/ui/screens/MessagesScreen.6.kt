/*
 * The theme check is read once and picks the shape, background, border, plate and content tint
 * together, so the two looks never mix. The click lambda is remembered so it is rebuilt only when
 * the haptic handle or the callback changes. The helpers below write straight into Compose state
 * holders, so any composable reading those holders recomposes after a call.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronIcon
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronRed

// This file shows part of a larger set of screen functions. It holds the chat
// channel pill and a few small state-setter helpers. The pill is a tappable
// surface that adds a haptic tick and shows an icon and a label, with a styled
// border and plate when the Tron theme is active.
@Composable
private fun MessagesChatChannelPill(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    active: Color,
    accent: Color,
    tag: String,
    onClick: () -> Unit,
) {
    // Every theme-dependent choice below branches on this one value, so changing the theme check
    // changes all of them at once.
    val isTron = WhoCallerThemeStyle.isTron()
    // The 8.dp cut matches the 8.dp passed to tronRadiantPlate, so the clip and the drawn plate
    // line up.
    val shape: Shape = if (isTron) TronCutShape(8.dp) else AppShape.pill

    // The Tron theme draws its own plate, so the surface itself stays transparent.
    val bg = if (isTron) androidx.compose.ui.graphics.Color.Transparent else active
    // The false argument asks for the unselected chip border; outside Tron, a 0.6.dp stroke uses
    // the accent at 45% alpha.
    val border = if (isTron) WhoCallerThemeStyle.filterChipBorder(false)
                 else BorderStroke(0.6.dp, accent.copy(alpha = 0.45f))

    // The haptic handle comes from the composition local, so it follows whatever host provides it.
    val haptic = androidx.compose.ui.platform.LocalHapticFeedback.current
    // The 48.dp minimum height keeps the tap target at least that tall even when the label and
    // icon are smaller.
    Surface(
        modifier = Modifier
            .testTag(tag)
            .heightIn(min = 48.dp)
            .then(if (isTron) Modifier.tronRadiantPlate(8.dp, WhoCallerThemeStyle.filterChipContainer(false), tronGold, androidx.compose.ui.graphics.Color.Transparent, tronRed, false, false) else Modifier)
            .clickable(onClick = remember(haptic, onClick) { {
                // The haptic tick is issued before the caller's onClick runs.
                haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
                onClick()
            } }),
        shape = shape,
        color = bg,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This single tint colours both the icon and the label, so they always match.
            val contentTint = if (isTron) {
                WhoCallerThemeStyle.filterChipContent(false)
            } else {
                accent
            }
            // The label doubles as the icon's content description for accessibility services.
            TronIcon(
                icon,
                contentDescription = label,
                accent = contentTint,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                color = contentTint,
                fontSize = AppTokens.Type.labelMd,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            )
        }
    }
}
/**
 * Each helper only assigns the value to the state holder it is given; the holder is owned by the
 * caller.
 */
private fun setConversationDetailText(setter: MutableState<String>, value: String) { setter.value = value }
/**
 * Int state goes through intValue rather than a boxed MutableState.
 */
private fun setConversationDetailInt(setter: MutableIntState, value: Int) { setter.intValue = value }
private fun setMessagesScreenText2(setter: MutableState<String>, value: String) { setter.value = value }
/**
 * The category helper takes a typed SmsCategory state, so only that enum's values can be stored.
 */
private fun setMessagesScreenCategory(setter: MutableState<SmsCategory>, value: SmsCategory) { setter.value = value }
private fun setMessagesScreenText3(setter: MutableState<String>, value: String) { setter.value = value }
private fun setMessagesScreenInt9(setter: MutableIntState, value: Int) { setter.intValue = value }
private fun setMessagesScreenText6(setter: MutableState<String>, value: String) { setter.value = value }
private fun setMessagesScreenText8(setter: MutableState<String>, value: String) { setter.value = value }
