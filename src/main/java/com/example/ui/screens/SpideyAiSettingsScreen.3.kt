/*
 * Draws the header row of a settings card: a round icon badge, a title with a one-line status, and
 * a switch that turns the feature on or off. Two flags choose every colour and text: isActive
 * picks the gold theme palette or a blue and Material palette, and enabledState picks the lit or
 * the dimmed look. Turning the switch writes enabledState and then saves all eight states
 * together. The seven settingState values are never read here and are only passed through to that
 * save.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronPulseIndicator
import com.example.ui.theme.fluid
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronRed
import com.example.ui.theme.tronSurfaceVariant
import com.example.util.SessionAuthManager
import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope receiver means this can only be called inside a Column. The feedback, profile,
 * context and scope parameters are used only when the switch saves.
 */
@Composable
private fun ColumnScope.SpideyAiSettingsCardContent(
    feedback: HapticFeedback,
    profile: SessionAuthManager.UserProfile,
    context: Context,
    scope: CoroutineScope,
    isActive: Boolean,
    enabledState: MutableState<Boolean>,
    inactiveColor: Color,
    titleColor: Color,
    settingState1: MutableState<Boolean>,
    settingState2: MutableState<Boolean>,
    settingState3: MutableState<Boolean>,
    settingState4: MutableState<Boolean>,
    settingState5: MutableState<Boolean>,
    settingState6: MutableState<Boolean>,
    settingState7: MutableState<Boolean>
) {
    // SpaceBetween pins the Switch to the right end, and the weighted inner Row takes all the
    // width left over.
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title and status text use the remaining space without pushing the
        // Switch off the row.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon circle wrapper
            val isEnabled = enabledState.value
            // isEnabled is read once, so the badge, tint, icon and text all use the same value in
            // one composition. Reading it also makes this composable recompose when the state
            // changes.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        if (isActive) {
                            // With isActive true and the feature enabled, the badge gets a faint
                            // gold fill. With isActive true and the feature disabled, it falls
                            // back to tronSurfaceVariant.
                            if (isEnabled) tronGold.copy(alpha = 0.18f) else tronSurfaceVariant
                        } else {
                            // With isActive false, an enabled feature gets a translucent blue fill
                            // and a disabled one gets the theme's surfaceVariant.
                            if (isEnabled) Color(0xFF0284C7).copy(alpha = 0.20f) else MaterialTheme.colorScheme.surfaceVariant
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Whenever the feature is disabled, the tint is inactiveColor in both palettes.
                // Only the enabled tint differs between them.
                val iconTint = if (isActive) {
                    if (isEnabled) tronGold else inactiveColor
                } else {
                    if (isEnabled) Color(0xFF0284C7) else inactiveColor
                }
                // The icon shape also carries the state, Shield when on and Security when off, so
                // the state shows even without colour.
                val iconVec = if (isEnabled) Icons.Default.Shield else Icons.Default.Security
                TronIcon(
                    imageVector = iconVec,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = iconTint
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Spidey AI Radar Master", color = titleColor, fontSize = fluid(14.5.sp), fontWeight = FontWeight.Bold)
                // The pulsing red dot with gold text appears only when both flags are true. The
                // other three combinations use the plain text below.
                if (isActive && isEnabled) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        TronPulseIndicator(
                            modifier = Modifier.size(7.dp),
                            color = tronRed
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Active across Calls, Contacts & Dialer", color = tronGold, fontSize = 11.sp)
                    }
                } else {
                    // When disabled, this always shows the hidden message in inactiveColor,
                    // whatever isActive is. When enabled but not active, it shows the green active
                    // text.
                    Text(
                        text = if (isEnabled) "Active across Calls, Contacts & Dialer" else "Completely disabled and hidden",
                        color = if (isEnabled) Color(0xFF10B981) else inactiveColor,
                        fontSize = 11.sp
                    )
                }
            }
        }
        // onCheckedChange stores the new value before calling saveAllSettings, so the save sees
        // the switched value and not the old one.
        Switch(
            checked = enabledState.value,
            onCheckedChange = {
                enabledState.value = it
                saveAllSettings(
                    feedback, profile, context, scope, enabledState,
                    settingState1, settingState2, settingState3, settingState4,
                    settingState5, settingState6, settingState7
                )
            },
            colors = consoleSwitchColors()
        )
    }
}
