/*
 * Fetches the group's saved zones and, on success, passes them as places to the view model's zone
 * watcher. It then publishes the same mapped list. On failure it only logs, so the previous places
 * stay as they were.
 */
package com.example.ui

import com.example.data.api.ParentalSyncService
import com.example.data.model.ParentalSession
import com.example.util.FamilyZoneWatcher
import com.example.util.SafeLog

private suspend fun refreshFamilyPlaces(session: ParentalSession, model: WhoCallerViewModel) {
    ParentalSyncService.getFamilyZones(session.groupCode)
        .onSuccess { zones ->
            val mapped = zones.map {
                FamilyZoneWatcher.Place(it.zoneId, it.zoneName, it.latitude, it.longitude, it.radiusMeters)
            }
            // The watcher and the published value both receive the same mapped list.
            model.zoneWatcher.setPlaces(mapped)
            model._familyPlaces.value = mapped
        }
        .onFailure {
            SafeLog.w("WhoCallerViewModel", "The saved places could not be loaded just now")
        }
}
