/*
 * Draws the body of a cloud-copy card whose icon, title, body text and button all switch on
 * cloudOn, while tron swaps the Material colour scheme for the tron palette throughout. The
 * extra-service label appears only for a non-blank name, and the turn-on button only while copying
 * is off, where a tap calls the caller's onTurnOn.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.GradientPrimaryButton
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextSecondary

// Body of the drive cloud-copy card: the thumbnail icon, the title and body texts,
// the optional extra-service label and the turn-on button.

@Composable
private fun ColumnScope.DriveCloudCopyCardContent(
    extraService: String,
    tron: Boolean,
    cloudOn: Boolean,
    onTurnOn: () -> Unit,
) {
    // Everything is stacked in its own full-width column, so the caller's ColumnScope places this
    // block as a single child.
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 36dp tile tinted with primaryContainer at 70% alpha centres the 18dp icon below.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(AppShape.thumbnail)
                    .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon follows cloudOn: the done icon once copying is on, the upload icon
                // while it is off; tron turns the tint from primary to gold.
                TronIcon(
                    if (cloudOn) Icons.Filled.CloudDone else Icons.Filled.CloudUpload,
                    null,
                    Modifier.size(18.dp),
                    tint = if (tron) tronGoldBright else MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the texts whatever row width is left after the 36dp tile and 12dp
            // spacer, so long text wraps instead of pushing past the card.
            Column(Modifier.weight(1f)) {
                // When on, the title reports the current state; when off, it invites the user to
                // turn copying on.
                Text(
                    if (cloudOn) "Your drive is also kept in the cloud" else "Keep a copy in the cloud",
                    color = if (tron) tronText else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = AppTokens.Type.titleSm),
                )
                // The body text follows the same cloudOn switch as the title, so the two always
                // describe the same state.
                Text(
                    if (cloudOn) "Every file you save is copied across, so you find it on your other phone too."
                    else "Your files stay on this phone. A copy in the cloud is an extra paid service.",
                    color = if (tron) tronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd),
                )
            }
        }
        // isNotBlank hides both the label and its spacer for an empty or whitespace-only name: "
        // " shows nothing, while "Plus" shows "Extra paid service — Plus".
        if (extraService.isNotBlank()) {
            Spacer(Modifier.height(AppTokens.Spacing.xs))
            Text(
                "Extra paid service — $extraService",
                color = if (tron) tronGoldBright else MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium.copy(fontSize = AppTokens.Type.labelSm),
            )
        }
        // Once cloudOn is true, the button and its spacer are gone, so this card cannot call
        // onTurnOn again.
        if (!cloudOn) {
            Spacer(Modifier.height(AppTokens.Spacing.sm))
            GradientPrimaryButton("Turn on cloud copy", onTurnOn, Modifier.fillMaxWidth())
        }
    }
}
