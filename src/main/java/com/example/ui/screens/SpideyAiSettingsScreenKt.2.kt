/*
 * Renders the body of a settings card holding two labelled switches, one for auto-screening
 * unsaved callers and one for auto-blocking confirmed scams. Each row pairs a title and a subtitle
 * with a Switch. When isActive is true the title is drawn with TronNeonText and a gold glow;
 * otherwise it is plain Text. The caller owns all eight MutableState switch holders and passes
 * them in. A toggle writes its own holder and then hands every holder, together with feedback,
 * profile, context and scope, to saveAllSettings, so each save call receives the full current set
 * rather than one field.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.fluid
import com.example.util.SessionAuthManager
import kotlinx.coroutines.CoroutineScope

// Card body with the auto-screen and auto-block toggle rows; each toggle saves all settings.
@Composable
private fun spideyAiSettingsCardContent(
    feedback: HapticFeedback,
    profile: SessionAuthManager.UserProfile,
    context: Context,
    scope: CoroutineScope,
    // Theme signals
    isActive: Boolean,
    activeColor: Color,
    inactiveColor: Color,
    // Switch state holders
    autoScreenState: MutableState<Boolean>,
    ringtoneState: MutableState<Boolean>,
    voiceState: MutableState<Boolean>,
    greetingState: MutableState<Boolean>,
    forwardState: MutableState<Boolean>,
    screenTimeoutState: MutableState<Boolean>,
    blockingState: MutableState<Boolean>,
    autoBlockState: MutableState<Boolean>,
    cardScope: ColumnScope
) {
    // The 14dp padding wraps both rows, which stack vertically with a fixed 12dp gap between them.
    Column(modifier = Modifier.padding(14.dp)) {

        // ── 1. Auto-Screen Unsaved Callers Toggle ──────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the label column all the width left after the Switch is measured,
            // so long labels wrap instead of pushing the Switch past the right edge. The weight
            // modifier resolves against the enclosing Row's scope.
            Column(modifier = Modifier.weight(1f)) {
                // isActive only changes how the title is drawn; the title text is identical in
                // both branches.
                if (isActive) {
                    com.example.ui.components.TronNeonText(
                        text = "Auto-Screen Unsaved Callers",
                        color = TronText,
                        glowColor = TronGoldBright,
                        style = MaterialTheme.typography.titleSmall.copy(fontSize = 13.5.sp.fluid(), fontWeight = FontWeight.SemiBold),
                        glowRadius = 7.dp
                    )
                } else {
                    // The inactive title still takes activeColor from the caller, while the
                    // subtitle below uses inactiveColor in this state.
                    Text(
                        text = "Auto-Screen Unsaved Callers",
                        color = activeColor,
                        fontSize = 13.5.sp.fluid(),
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The subtitle keeps a fixed 11.sp, unlike the title, which is scaled through
                // fluid().
                Text(
                    text = "Spidey AI asks intent before ringing your phone",
                    color = if (isActive) TronTextBody else inactiveColor,
                    fontSize = 11.sp
                )
            }
            // The Switch is controlled, because checked reads autoScreenState, so it flips only
            // after the lambda writes the holder. The holder is set before saveAllSettings runs so
            // the save reads the new value; swapping the two statements would pass the old one.
            // Arguments follow saveAllSettings' order, with autoScreen and autoBlock last, not
            // this function's parameter order.
            Switch(
                checked = autoScreenState.value,
                onCheckedChange = { checked ->
                    autoScreenState.value = checked
                    saveAllSettings(feedback, profile, context, scope,
                        ringtoneState, voiceState, greetingState, forwardState,
                        screenTimeoutState, blockingState, autoScreenState, autoBlockState
                    )
                },
                colors = consoleSwitchColors()
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // ── 2. Auto-Block Confirmed Scams Toggle ───────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The label column works as in the first row: the weight keeps the Switch at its
            // natural width on the right.
            Column(modifier = Modifier.weight(1f)) {
                // The same isActive choice between the glowing title and plain Text applies to
                // this row.
                if (isActive) {
                    com.example.ui.components.TronNeonText(
                        text = "Auto-Block Confirmed Scams",
                        color = TronText,
                        glowColor = TronGoldBright,
                        style = MaterialTheme.typography.titleSmall.copy(fontSize = 13.5.sp.fluid(), fontWeight = FontWeight.SemiBold),
                        glowRadius = 7.dp
                    )
                } else {
                    Text(
                        text = "Auto-Block Confirmed Scams",
                        color = activeColor,
                        fontSize = 13.5.sp.fluid(),
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Text(
                    text = "Instantly disconnect fraudulent robocall swarms",
                    color = if (isActive) TronTextBody else inactiveColor,
                    fontSize = 11.sp
                )
            }
            // This follows the same write-then-save order as the first switch. Only autoBlockState
            // changes here; the other seven holders go through unchanged, so the save still sees
            // every setting.
            Switch(
                checked = autoBlockState.value,
                onCheckedChange = { checked ->
                    autoBlockState.value = checked
                    saveAllSettings(feedback, profile, context, scope,
                        ringtoneState, voiceState, greetingState, forwardState,
                        screenTimeoutState, blockingState, autoScreenState, autoBlockState
                    )
                },
                colors = consoleSwitchColors()
            )
        }
    }
}
