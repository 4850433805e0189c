/*
 * The Family Shield tab: the family circle this phone belongs to, its saved places (each can be
 * removed), the arrivals and departures of the last week, and the circle's status message. The
 * places and events are read through the view model on opening and on refresh.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.api.ParentalSyncService
import com.example.data.model.ParentalSession
import com.example.util.FamilyZoneWatcher

@Composable
fun FamilyShieldScreen(
    session: ParentalSession,
    places: List<FamilyZoneWatcher.Place>,
    zoneEvents: List<ParentalSyncService.FamilyZoneEvent>,
    statusMessage: String?,
    onRefresh: () -> Unit,
    onRemovePlace: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(onBack = onBack)
    LaunchedEffect(session.groupCode) { onRefresh() }
    LazyColumn(modifier.fillMaxSize()) {
        item {
            Text(session.groupName.ifBlank { "Family Shield" }, Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall)
            if (session.groupCode.isBlank()) Text("This phone is not in a family circle yet.", Modifier.padding(horizontal = 16.dp))
            statusMessage?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
            Row { TextButton(onClick = onRefresh) { Text("Refresh") } }
            Text("Places", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
        }
        items(places, key = { it.zoneId }) { place ->
            CallerListRow(place.zoneName, "${place.radiusMeters.toInt()} m around ${"%.4f".format(place.latitude)}, ${"%.4f".format(place.longitude)}", {}) {
                RowAction(Icons.Default.Delete, "Remove place") { onRemovePlace(place.zoneId) }
            }
        }
        item { Text("Arrivals and departures", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium) }
        items(zoneEvents) { event -> Text(event.toString(), Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
    }
}
