/*
 * The full-screen dialog that interrupts a provider when a marketplace service request is relayed
 * to this phone: who asks, for what, how far away and how long ago, with the choice to claim it or
 * turn it down. A request someone has already taken, or one this phone raised itself, can only be
 * closed. In coordinator mode the claim is made for the team, under the coordinator's name.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.util.PhoneNumberNormalizer

/**
 * Shows [interceptedRequest] to the user of [currentDeviceId]. onClaim takes the job, onResolveReject
 * turns it down; both leave closing the dialog to the caller.
 */
@Composable
fun FullScreenIncomingRequestDialog(
    interceptedRequest: MarketplaceRequestItem,
    currentDeviceId: String,
    currentUserName: String,
    isCoordinatorMode: Boolean,
    onDismiss: () -> Unit,
    onClaim: () -> Unit,
    onResolveReject: () -> Unit,
) {
    val request = interceptedRequest
    val ownRequest = currentDeviceId.isNotBlank() &&
        PhoneNumberNormalizer.normalize(request.requesterPhone) == PhoneNumberNormalizer.normalize(currentDeviceId)
    val takenBy = request.acceptedByName.ifBlank { request.acceptedByPhone }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize().testTag("incoming_marketplace_request"), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Incoming request", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                Text(request.serviceQuery, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("${request.category} · ${request.distanceKm} km away · ${request.timeAgo}")
                Text("From ${request.requesterName.ifBlank { request.requesterPhone }}", style = MaterialTheme.typography.bodyMedium)
                when {
                    ownRequest -> Text("This is your own request.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    takenBy.isNotBlank() -> Text("Already taken by $takenBy.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(onClick = onResolveReject, modifier = Modifier.weight(1f)) { Text("Not for me") }
                        Button(onClick = onClaim, modifier = Modifier.weight(1f)) {
                            Text(if (isCoordinatorMode) "Claim for the team" else "Claim")
                        }
                    }
                }
                if (isCoordinatorMode && currentUserName.isNotBlank() && !ownRequest && takenBy.isBlank()) {
                    Text("You claim as $currentUserName, coordinator.", style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        }
    }
}
