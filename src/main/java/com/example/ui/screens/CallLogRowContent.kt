/*
 * Renders the body of one call-log row as a Compose column: a small circular call-type badge,
 * optional status chips, then action pills for sharing live location, sending an address and, when
 * allowed, a quick message. It keeps no state of its own. Each action reports outward: it calls
 * shareLocation, writes the phone into the caller-owned addressSharePhone state, or launches a
 * snackbar on the supplied scope and host.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.ui.components.TronEnergyPair
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonActionPill
import com.example.ui.components.TronRadiance
import com.example.ui.components.TronRadianceAnchor
import com.example.ui.components.tronRadiantBloom
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronCyanBright
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// TRON CALL LOG ROW CONTENT
// ─────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CallLogRowContent(
    entity: CallLogEntity,
    missedCallIsShoutedAbout: Boolean,
    rowLabels: List<String>,
    // Console "Share live location" + "Send address" (see CallsScreen.kt).
    shareLocation: (String, String) -> Unit,
    targetWaPhone: String?,
    grouped: GroupedCallLog,
    addressSharePhone: MutableState<String>,
    hasValidDigitsForWA: Boolean,
    messageScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    haptic: HapticFeedback
) {
    // Three radial blooms are chained onto one full-width modifier: yellow from the top-left,
    // orange from the bottom-right and a cyan pair from the top-right. Each has its own radius and
    // intensity, so the row glows from three corners at once.
    val contentBloom = Modifier.fillMaxWidth().tronRadiantBloom(TronRadiance.yellow, TronRadianceAnchor.TopLeft, radius = Dp(90f), intensity = 1.3f).tronRadiantBloom(TronRadiance.orange, TronRadianceAnchor.BottomRight, radius = Dp(110f), intensity = 1.0f).tronRadiantBloom(TronEnergyPair(TronCyan, TronCyanBright, Dp(100f), 0.8f), anchor = TronRadianceAnchor.TopRight, radius = Dp(100f), intensity = 1.1f)

    Column(contentBloom, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // One colour, chosen by call type, drives the badge fill or ring and also the icon glow
        // below.
        val badgeColor = TronMissedCallTreatment.markColour(entity.callType)
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .then(
                    if (TronMissedCallTreatment.isMissed(entity.callType) && !missedCallIsShoutedAbout) {
                        // A missed call that is not shouted about gets only a 1.5 dp ring at 80%
                        // alpha and an empty disc. When missedCallIsShoutedAbout is true, or for
                        // any type that is not missed, the disc is filled solid.
                        Modifier.border(1.5.dp, badgeColor.copy(alpha = 0.8f), CircleShape)
                    } else {
                        Modifier.background(badgeColor)
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // Missed, incoming and blocked calls have their own glyphs, and every other call type
            // falls through to the outgoing arrow.
            val icon = when (entity.callType) {
                CallType.MISSED -> Icons.AutoMirrored.Filled.CallMissed
                CallType.INCOMING -> Icons.AutoMirrored.Filled.CallReceived
                CallType.BLOCKED -> Icons.Default.Block
                else -> Icons.AutoMirrored.Filled.CallMade
            }
            // The tint follows the badge style. On the empty ring the icon takes the badge colour
            // so it stays visible, and on a filled disc it turns white.
            TronIcon(
                icon = icon,
                contentDescription = entity.callType.name,
                modifier = Modifier.size(10.dp),
                tint = if (TronMissedCallTreatment.isMissed(entity.callType) && !missedCallIsShoutedAbout) {
                    badgeColor
                } else {
                    Color.White
                },
                glowLarge = badgeColor
            )
        }
        // With no labels, both the chip row and its 8 dp spacer are skipped, so the pills sit
        // right under the badge.
        if (rowLabels.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                rowLabels.forEach { label -> UnifiedStatusChip(label = label) }
            }
            Spacer(Modifier.height(8.dp))
        }
        val shareLiveLocationLabel = stringResource(com.example.R.string.calls_screen_console_share_location)
        // Remembered against its captured inputs so the pill keeps a stable callback across
        // recompositions. A null targetWaPhone is passed as an empty string, so shareLocation must
        // cope with a blank phone.
        val shareLocationOnClick: () -> Unit = remember(haptic, shareLocation, targetWaPhone, grouped) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                shareLocation(targetWaPhone.orEmpty(), grouped.displayName())
            }
        }
        TronNeonActionPill(
            label = shareLiveLocationLabel,
            color = TronCyan,
            icon = Icons.Default.MyLocation,
            onClick = shareLocationOnClick
        )
        Spacer(Modifier.height(8.dp))
        // Only records the phone in addressSharePhone, and whatever observes that state does the
        // sending. A null phone is written as an empty string.
        val onSendAddressClick: () -> Unit = remember(haptic, targetWaPhone) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                addressSharePhone.value = targetWaPhone.orEmpty()
            }
        }
        TronNeonActionPill(label = "SEND ADDRESS", color = TronCyan, icon = Icons.Default.Place, onClick = onSendAddressClick)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // The context is read during composition because a CompositionLocal can't be read
            // inside the coroutine. The click lambda captures it to format the snackbar text
            // later.
            val ctx = LocalContext.current
            // Quick Message Button
            if (hasValidDigitsForWA) {
                // Shown only when hasValidDigitsForWA is true, otherwise this row stays empty. The
                // tap launches on messageScope because showSnackbar suspends until the short
                // snackbar goes away.
                TronNeonActionPill(label = "MSG", color = Color(0xFF25D366), icon = Icons.AutoMirrored.Filled.Chat, onClick = { messageScope.launch { snackbarHostState.showSnackbar(ctx.getString(com.example.R.string.call_log_row_msg_toast, grouped.displayName()), duration = SnackbarDuration.Short) } })
            }
        }
    }
}
