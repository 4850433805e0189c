/*
 * Renders the body of a card for one nearby phone found over Bluetooth, inside a column the caller
 * supplies. A NearbyPhone and its FindMyPhoneReading drive the avatar colours, the text lines, the
 * signal bars and the closeness badge. The isFresh flag switches between primary and muted colours
 * and decides whether a red last-seen line appears. The caller passes in the display name, the
 * optional custom name and system label, the current time, and the edit button's click action.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.util.FindMyPhoneReading
import com.example.util.NearbyPhone

// Body of the nearby phone card: the avatar, name and signal row, then the closeness details.
@Composable
private fun ColumnScope.NearbyPhoneCardContent(
    reading: FindMyPhoneReading,
    phone: NearbyPhone,
    nowMillis: Long,
    onClick: () -> Unit,
    name: String,
    customName: String?,
    systemLabel: String?,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The avatar uses primary container colours while the phone is fresh and surface
            // variant colours once it is stale, so stale phones look muted at a glance.
            Box(
                modifier = Modifier
                    .size(AppTokens.Avatar.md)
                    .clip(RoundedCornerShape(50))
                    .background(if (phone.isFresh) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                TronIcon(Icons.Default.Bluetooth, null, Modifier.size(AppTokens.Icon.md), if (phone.isFresh) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.width(AppTokens.Spacing.md))
            // weight(1f) gives this text column whatever width the avatar, spacers, bars and edit
            // button leave over, so those keep their size and long names get squeezed instead.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = name, color = MaterialTheme.colorScheme.onSurface, fontSize = AppTokens.Type.bodyLg, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(AppTokens.Spacing.xxs))
                Text(text = "Signal strength ${phone.signalStrength}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd)
                // At most one extra line shows. A custom name wins with "Named by you". With
                // neither a custom name nor a system label, the raw address is shown. With only a
                // system label, no extra line appears.
                when {
                    customName != null -> {
                        Spacer(Modifier.height(AppTokens.Spacing.xxs))
                        Text(text = "Named by you", color = MaterialTheme.colorScheme.primary, fontSize = AppTokens.Type.labelSm)
                    }
                    systemLabel == null -> {
                        Spacer(Modifier.height(AppTokens.Spacing.xxs))
                        Text(text = "Device code ${phone.address}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelSm)
                    }
                }
            }
            Spacer(Modifier.width(AppTokens.Spacing.sm))
            SignalBars(reading.bars, phone.isFresh)
            // The button has a fixed 48.dp touch target, and its spoken description depends on
            // whether a custom name already exists.
            IconButton(onClick = onClick, modifier = Modifier.size(48.dp)) {
                TronIcon(Icons.Default.Edit, if (customName == null) "Give this phone a name" else "Change the name of this phone", Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(AppTokens.Spacing.sm))
        ClosenessBadge(reading.band, phone.isFresh)
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        Text(text = "How close ${reading.warmthPercent}%", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd)
        // The age is nowMillis minus lastHeardAtMillis; for example, 10000 minus 4000 passes 6000
        // ms to lastSeenWords.
        if (!phone.isFresh) {
            Spacer(Modifier.height(AppTokens.Spacing.xxs))
            Text(text = lastSeenWords(nowMillis - phone.lastHeardAtMillis), color = MaterialTheme.colorScheme.error, fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold)
        }
    }
}
