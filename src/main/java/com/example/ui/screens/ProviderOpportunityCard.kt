/*
 * The two marketplace request cards. ProviderOpportunityCard is what a provider sees of a nearby
 * service request (what is asked, by whom, how far away and how long ago) and taps to act on.
 * RequesterStatusCard is what the asker sees of their own request: its status and, once someone
 * took it, who did, with a call button for that provider and a way to withdraw the request.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape

/** A request nearby, as a provider sees it; a tap hands it to [onClick]. */
@Composable
fun ProviderOpportunityCard(
    request: MarketplaceRequestItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick).testTag("provider_opportunity_${request.requestId}"),
        shape = AppShape.card,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(request.category, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
                Text("%.1f km · %s".format(request.distanceKm, request.timeAgo), style = MaterialTheme.typography.labelSmall)
            }
            Text(request.serviceQuery, fontWeight = FontWeight.Bold)
            Text("From ${request.requesterName.ifBlank { request.requesterPhone }}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The asker's own request. [onCallProvider] is offered once a provider accepted it, [onCancel]
 * while it is still the asker's to withdraw.
 */
@Composable
fun RequesterStatusCard(
    request: MarketplaceRequestItem,
    onCallProvider: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accepted = request.acceptedByPhone.isNotBlank()
    Card(modifier = modifier.fillMaxWidth().testTag("requester_status_${request.requestId}"), shape = AppShape.card) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(request.serviceQuery, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(request.status, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            }
            Text(
                if (accepted) "Taken by ${request.acceptedByName.ifBlank { request.acceptedByPhone }}" else "Waiting for a provider nearby",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (accepted) Button(onClick = onCallProvider) { Text("Call provider") }
                OutlinedButton(onClick = onCancel) { Text("Withdraw") }
            }
        }
    }
}
