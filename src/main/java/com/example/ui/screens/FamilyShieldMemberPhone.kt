/*
 * What a member's (child's) phone does while its Family Shield tab is open: it sends the family
 * beacon, picks up the family alarms the circle set for it (deliverPendingFamilyAlarms schedules
 * them to ring here), feeds its own position to the zone watcher so arrivals at and departures
 * from the circle's places are raised, and tells the circle once its shared history (the circle's
 * arrivals and departures) arrived here. At each refresh it asks whether it is still a member, and
 * leaves the circle here once it is not.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import com.example.data.api.ParentalSyncService
import com.example.data.api.deliverPendingFamilyAlarms
import com.example.data.model.ParentalSession
import com.example.util.FamilyZoneWatcher
import com.example.util.LocationTrackerHelper

@Composable
internal fun FamilyMemberPhoneEffects(
    session: ParentalSession,
    places: List<FamilyZoneWatcher.Place>,
    zoneEvents: List<ParentalSyncService.FamilyZoneEvent>,
    zoneWatcher: FamilyZoneWatcher,
    ownEvents: SnapshotStateList<FamilyZoneWatcher.ZoneEvent>,
    actions: FamilyShieldActions,
    refreshes: Int,
) {
    val context = LocalContext.current.applicationContext
    DisposableEffect(session.groupCode, session.memberPhone) {
        val beacon = LocationTrackerHelper.FamilyBeaconAdvertiser(context, LocationTrackerHelper.familyBeaconId(session.groupCode))
        beacon.start(session.memberPhone)
        onDispose { beacon.stop() }
    }
    LaunchedEffect(session.groupCode, refreshes) {
        // A member the circle no longer lists leaves the circle on this phone too.
        if (ParentalSyncService.checkChildMembership(session.groupCode, session.memberPhone).getOrNull()?.isMember == false) {
            actions.notice.value = "This phone is no longer in ${session.groupName.ifBlank { "the family circle" }}."
            return@LaunchedEffect actions.prefs.clearSession()
        }
        deliverPendingFamilyAlarms(session.groupCode, session.memberPhone, context)
            .onSuccess { if (it > 0) actions.notice.value = "$it family alarm${if (it == 1) " is" else "s are"} now set on this phone." }
            .onFailure { actions.notice.value = it.message }
    }
    // The watcher holds the places the view model loaded; each new set or refresh gets a fresh fix.
    LaunchedEffect(places, refreshes) {
        val spot = LocationTrackerHelper.readDeviceLocation(context).location ?: return@LaunchedEffect
        ownEvents.addAll(0, zoneWatcher.onPosition(spot.latitude, spot.longitude, spot.timestamp).reversed())
    }
    LaunchedEffect(zoneEvents) {
        if (zoneEvents.isNotEmpty()) ParentalSyncService.confirmParentLogsReceived(session.groupCode, session.memberPhone)
    }
}
