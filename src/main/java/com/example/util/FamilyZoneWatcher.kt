package com.example.util

/**
 * Turns live position fixes into family zone arrival/departure events.
 * Each fix is tested against every watched zone through a single
 * [LocationTrackerHelper.ArrivalDepartureMonitor] keyed by zoneId.
 */
class FamilyZoneWatcher {

    /** A circular family zone. */
    data class Place(
        val zoneId: String,
        val zoneName: String,
        val latitude: Double,
        val longitude: Double,
        val radiusMeters: Double
    )

    /** A family-zone boundary crossing reported by the monitor. */
    data class ZoneEvent(
        val zoneId: String,
        val zoneName: String,
        val arrived: Boolean,
        val latitude: Double,
        val longitude: Double,
        val atMillis: Long
    )

    /**
     * One monitor instance serves every zone, and each zone is told apart only by the zoneId
     * passed as placeId, so reset clears all zones at once.
     */
    private val monitor = LocationTrackerHelper.ArrivalDepartureMonitor()
    /**
     * Starts empty, so onPosition returns an empty list until setPlaces supplies zones.
     */
    private var places: List<Place> = emptyList()

    /** Replaces the watched set; entries with a blank zoneId or a non-positive radius are dropped. */
    fun setPlaces(newPlaces: List<Place>) {
        /**
         * A zone with radius 0.0 or a whitespace-only zoneId is removed here; monitor state is not
         * reset, so earlier inside/outside state stays.
         */
        places = newPlaces.filter { it.zoneId.isNotBlank() && it.radiusMeters > 0.0 }
    }

    /**
     * Returns the filtered list, not what the caller passed to setPlaces.
     */
    fun watchedPlaces(): List<Place> = places

    /**
     * Processes one fix. Returns the zone events it caused (empty if there was no
     * crossing). [nowMillis] defaults to the current time.
     */
    fun onPosition(
        latitude: Double,
        longitude: Double,
        fixTimestampMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): List<ZoneEvent> {
        // Events come out in the same order as places.
        val out = mutableListOf<ZoneEvent>()
        for (place in places) {
            // A null result means no crossing for this zone, and the loop moves to the next zone.
            val event = monitor.onPosition(
                zoneId = place.zoneId,
                zoneLatitude = place.latitude,
                zoneLongitude = place.longitude,
                zoneRadiusMeters = place.radiusMeters,
                latitude = latitude,
                longitude = longitude,
                fixTimestampMillis = fixTimestampMillis,
                nowMillis = nowMillis
            ) ?: continue
            // Only ARRIVED yields arrived = true; any other event counts as a departure. The event
            // uses the fix timestamp, not nowMillis.
            out.add(
                ZoneEvent(
                    zoneId = place.zoneId,
                    zoneName = place.zoneName,
                    arrived = event == LocationTrackerHelper.ArrivalDepartureMonitor.Event.ARRIVED,
                    latitude = latitude,
                    longitude = longitude,
                    atMillis = fixTimestampMillis
                )
            )
        }
        return out
    }

    /** Clears per-zone inside/outside state. */
    fun reset() = monitor.reset()
}
