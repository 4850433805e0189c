/*
 * The Family Shield tab: the family circle this phone belongs to, its saved places (each can be
 * removed), the arrivals and departures of the last week, and the circle's status message. The
 * places and events are read through the view model on opening and on refresh. A phone in no
 * circle starts or joins one here; a parent keeps the PIN, the members, their alarms and the
 * places; a member's phone feeds its position to the zone watcher, picks up its family alarms and
 * can leave. The family phone book and the radar map open from here.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.data.api.ParentalSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ParentalRole
import com.example.data.model.ParentalSession
import com.example.util.FamilyZoneWatcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
    zoneWatcher: FamilyZoneWatcher = remember { FamilyZoneWatcher() },
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val actions = remember { FamilyShieldActions(context.applicationContext, scope) }
    val members by remember(session.groupCode) {
        WhoCallerDatabase.getDatabase(context).parentalDao().getFamilyMembers(session.groupCode)
    }.collectAsState(emptyList())
    /** Arrivals and departures this phone's own position raised. */
    val ownEvents = remember { mutableStateListOf<FamilyZoneWatcher.ZoneEvent>() }
    var refreshes by remember { mutableIntStateOf(0) }
    var open by remember { mutableStateOf("") }
    val inCircle = session.groupCode.isNotBlank()
    val isParent = inCircle && session.role == ParentalRole.PARENT
    val refresh: () -> Unit = { onRefresh(); refreshes++ }

    when (open) {
        "phone book" -> return FamilySharedDirectoryScreen(onBack = { open = "" })
        "radar" -> return CustomerRadarMapScreen(
            members.map { it.asParentalMember(actions.locations[it.memberPhone]) },
            onRefresh = { members.forEach(actions::locate) },
            onBack = { open = "" },
        )
    }
    LaunchedEffect(session.groupCode) { onRefresh() }
    if (inCircle && !isParent) FamilyMemberPhoneEffects(session, places, zoneEvents, zoneWatcher, ownEvents, actions, refreshes)

    LazyColumn(modifier.fillMaxSize()) {
        item {
            Text(session.groupName.ifBlank { "Family Shield" }, Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall)
            if (!inCircle) Text("This phone is not in a family circle yet.", Modifier.padding(horizontal = 16.dp))
            if (isParent) Text("Circle code: ${session.groupCode}", Modifier.padding(horizontal = 16.dp))
            if (inCircle && !isParent) Text("Looked after by ${session.parentName.ifBlank { "your family" }}", Modifier.padding(horizontal = 16.dp))
            (actions.notice.value ?: statusMessage)?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
            Row {
                TextButton(onClick = refresh) { Text("Refresh") }
                TextButton(onClick = { open = "phone book" }) { Text("Family phone book") }
                if (isParent) TextButton(onClick = { open = "radar" }) { Text("Radar map") }
            }
        }
        if (!inCircle) item { FamilyCircleStartForms(actions) }
        if (isParent) {
            item { ParentPinForm(actions) }
            item { Text("Members", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium) }
            items(members, key = { it.memberPhone }) { member -> FamilyMemberCard(session, member, members, actions) }
            item { AddChildForm(session, actions) }
            item { SentFamilyAlarms(session, refreshes) }
        }
        item { Text("Places", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium) }
        items(places, key = { it.zoneId }) { place ->
            CallerListRow(place.zoneName, "${place.radiusMeters.toInt()} m around ${"%.4f".format(place.latitude)}, ${"%.4f".format(place.longitude)}", {}) {
                RowAction(Icons.Default.Delete, "Remove place") { onRemovePlace(place.zoneId) }
            }
        }
        if (isParent) item { AddPlaceForm(session, actions, onRefresh) }
        item { Text("Arrivals and departures", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium) }
        items(ownEvents) { event ->
            Text(zoneEventLine("You", event.arrived, event.zoneName, event.atMillis), Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        items(zoneEvents) { event ->
            val who = event.memberName.ifBlank { event.memberPhone }
            Text(zoneEventLine(who, event.eventType.equals("ARRIVED", ignoreCase = true), event.zoneName, event.occurredAtMs),
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        if (inCircle) item { TextButton(onClick = { actions.leaveCircle(session) }) { Text("Leave the family circle") } }
    }
}

/** One arrival or departure as a line, e.g. "Meera arrived at School · 16 Dec, 08:05". */
internal fun zoneEventLine(who: String, arrived: Boolean, place: String, atMillis: Long): String =
    "$who ${if (arrived) "arrived at" else "left"} $place · " +
        SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(atMillis))
