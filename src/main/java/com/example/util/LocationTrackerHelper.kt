/*
 * Computes the great-circle distance in meters between two latitude/longitude points given in
 * degrees, using the haversine formula on a sphere.
 */
package com.example.util

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.os.ParcelUuid
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.example.data.model.ChildLocation
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6371000.0
    val latDiff = Math.toRadians(lat2 - lat1)
    val lonDiff = Math.toRadians(lon2 - lon1)
    val a = sin(latDiff / 2) * sin(latDiff / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(lonDiff / 2) * sin(lonDiff / 2)
    // c is the central angle in radians, and multiplying it by the radius gives the arc length.
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return r * c
}

/*
 * Turns raw device fixes into smoothed, age-checked child positions and decides when each may be
 * reported; it also detects per-zone arrivals and departures and runs a Bluetooth LE beacon that
 * family devices scan for. readDeviceLocation checks permission and quiet hours, takes the newest
 * last-known fix, rejects fixes outside the age window, smooths the fix through the shared Kalman
 * filter and adds a place name. getCurrentChildLocation then passes that position through the
 * report gate and records it as attempted, and confirmLocationShared later marks it as confirmed.
 * The object holds process-wide state (the gate, the filter, the zone monitor, the last coordinate
 * and the quiet-hours flag), which resetLocationState clears together. The scanner and the
 * advertiser share the UUID from familyBeaconId and the digit token from familyBeaconPayload, so
 * one device's scan recognises another device's advertisement.
 */
/**
 * Device-location helper for the child app: reads and smooths the device position, gates how often
 * it is reported, detects zone arrivals/departures and runs the family Bluetooth beacon.
 */
object LocationTrackerHelper {
    /**
     * Tag for the warnings written when stopping a scan or an advertisement throws.
     */
    private const val LOG_TAG = "FamilyShieldLocation"

    /** Feature switch for location tracking. */
    const val FEATURE_ENABLED = true

    /** Maximum fix age accepted for zone arrival/departure events. */
    const val ARRIVAL_MAX_FIX_AGE_MS = 120_000L

    /**
     * One monitor serves every zone; its inside/outside map lives only in memory, so a new process
     * starts with no zone state.
     */
    private val arrivalDepartureMonitor = ArrivalDepartureMonitor()

    // Quiet hours: while they are on, location sharing is paused.
    @Volatile
    private var quietHoursActive: Boolean = false

    /** Turns the quiet-hours location pause on or off. */
    fun setQuietHours(active: Boolean) {
        // The field is @Volatile, so a change made here is seen by readDeviceLocation running on
        // Dispatchers.IO.
        quietHoursActive = active
    }

    /** Whether location sharing is currently paused by quiet hours. */
    fun isQuietHoursActive(): Boolean = quietHoursActive

    /** Clears the report gate, the cached coordinate, the Kalman filter and the zone states. */
    fun resetLocationState() {
        // Clearing the gate means the next read position is always reportable, because
        // shouldReport fails open without an anchor.
        reportGate.reset()
        lastKnownCoords.set(null)
        // The filter is reset under the same lock applyRawPosition holds, so a concurrent fix
        // never sees a half-cleared filter.
        synchronized(kalmanFilter) { kalmanFilter.reset() }
        arrivalDepartureMonitor.reset()
    }

    /**
     * Arrival/departure for a saved zone. [fixTimestampMillis] is the device time of the fix;
     * stale or future fixes yield no event and leave the zone state unchanged.
     */
    fun zoneEvent(
        zoneId: String,
        zoneLatitude: Double,
        zoneLongitude: Double,
        zoneRadiusMeters: Double,
        latitude: Double,
        longitude: Double,
        fixTimestampMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
    ): ArrivalDepartureMonitor.Event? = arrivalDepartureMonitor.onPosition(
        zoneId, zoneLatitude, zoneLongitude, zoneRadiusMeters,
        latitude, longitude, fixTimestampMillis, nowMillis,
    )

    /** Great-circle distance in metres between two coordinates. */
    fun calculateHaversineDistanceMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
    ): Double = haversineMeters(lat1, lon1, lat2, lon2)

    /** Displacement below this is treated as the same reading within the refresh interval. */
    private const val MIN_DISPLACEMENT_METERS = 10.0

    /** Speed above which the device is treated as in motion. */
    private const val MOVING_SPEED_THRESHOLD_MPS = 1.5

    /** Refresh interval of the report gate. */
    const val REPORT_REFRESH_INTERVAL_MS = 90_000L

    /** Maximum device-timestamp age accepted as a current fix. */
    const val MAX_ACCEPTABLE_FIX_AGE_MS = 10L * 60L * 1000L

    /**
     * Coordinate is safe to display only while its original device observation time is within 10
     * minutes of [nowMillis]. Future timestamps beyond a small clock-skew tolerance are rejected,
     * never promoted to "fresh" by saturating the age calculation at zero.
     */
    fun isFixCurrent(fixTimeMillis: Long, nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Zero or negative times are treated as unknown and never count as current.
        if (fixTimeMillis <= 0L) return false
        val ageMillis = nowMillis - fixTimeMillis
        // Fixes slightly ahead of the clock are allowed: a fix 30 s in the future gives age -30000
        // and passes, while one 65 s ahead gives -65000, below -60000, and fails.
        if (ageMillis < -FIX_CLOCK_SKEW_TOLERANCE_MS) return false
        // The bound is inclusive: an age of exactly 600000 ms is current, and 600001 ms is not.
        return ageMillis <= MAX_ACCEPTABLE_FIX_AGE_MS
    }

    /**
     * Shared by isFixCurrent and ArrivalDepartureMonitor.onPosition, so both accept a fix up to 60
     * s ahead of nowMillis.
     */
    private const val FIX_CLOCK_SKEW_TOLERANCE_MS = 60_000L

    /** The child's last reported/accepted position — the displacement baseline. */
    private val reportGate = LocationReportGate()

    /** The most recent smoothed device coordinate. */
    private val lastKnownCoords = AtomicReference<GeoCoordinates?>(null)

    /** A geographic latitude / longitude pair. */
    data class GeoCoordinates(val latitude: Double, val longitude: Double)

    /**
     * One location read: the location with its place context, or the reason none was produced.
     */
    data class DeviceLocationSnapshot(
        /** The smoothed coordinate plus its place context. */
        val location: ChildLocation?,
        /** Why [location] is null, when known. */
        val reason: LocationUnavailableReason? = null,
        /** Age of the device fix in milliseconds, or -1 when unknown. */
        val fixAgeMillis: Long = -1L,
    ) {
        // Derived on every read from location, so it cannot drift from it.
        val hasLocation: Boolean get() = location != null
    }

    /** Device-observable reasons location sync is unavailable before or during retrieval. */
    enum class LocationUnavailableReason {
        /**
         * Returned when neither fine nor coarse location is granted; this check runs before the
         * quiet-hours check.
         */
        PERMISSION_MISSING,
        /**
         * Comes from missingPositionReason when no GPS or network provider is enabled.
         */
        LOCATION_SWITCHED_OFF,
        /**
         * Returned while quiet hours are on, before any provider is read.
         */
        SHARING_PAUSED,
        /**
         * Used both when no provider has a last-known fix and when the newest fix fails
         * isFixCurrent.
         */
        NO_POSITION_YET,
    }

    /** Best-effort state for the opt-in nearby-device presence check shown on the tracker. */
    enum class WarmSignalAvailability {
        /** The device can scan for BLE advertisements. */
        READY,

        /** Nearby-device access was not granted; the tracker still receives location pings normally. */
        BLUETOOTH_NOT_ALLOWED,

        /** Bluetooth LE scanning hardware is absent or currently switched off. */
        BLUETOOTH_NOT_AVAILABLE,
    }

    /** Maps scan failure codes to the user-facing availability. */
    object ScanOutcome {
        /** An already-started scan still counts as ready; a registration failure as not allowed. */
        fun availabilityForFailure(errorCode: Int): WarmSignalAvailability =
            when (errorCode) {
                // The scan is already running, so the screen keeps showing a usable signal.
                ScanCallback.SCAN_FAILED_ALREADY_STARTED -> WarmSignalAvailability.READY
                // Registration failure is reported as not allowed; every other code, including
                // unknown ones, maps to not available.
                ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
                    WarmSignalAvailability.BLUETOOTH_NOT_ALLOWED
                else -> WarmSignalAvailability.BLUETOOTH_NOT_AVAILABLE
            }
    }

    /**
     * Opt-in approximate presence signal for the tracker screen. It scans only for the family
     * beacon's service UUID rather than connecting to a device, and owns its callback so Bluetooth
     * availability can change without crashing the surrounding app.
     */
    class WarmSignalScanner(
        private val appContext: Context,
        private val beaconId: UUID,
        // The tracked member's phone; advertisements whose payload matches it also update the member
        // read. Blank = no member read (the group-level read stays intact).
        private val memberPhone: String = "",
    ) {
        /**
         * Set only after startScan succeeds, so stop only ever tries to stop a scan this instance
         * registered.
         */
        private var scanner: BluetoothLeScanner? = null
        private var scanCallback: ScanCallback? = null
        /**
         * Group-level smoothed RSSI; each advertisement is smoothed against the previous value
         * held here.
         */
        private val latestRssi = AtomicReference<Int?>(null)
        // The payload of the most recent advertisement, kept alongside its RSSI.
        private val latestPayload = AtomicReference<String?>(null)
        // The same smoothing, applied only to advertisements whose payload matches [memberPhone].
        // `latestRssi`/`latestPayload` above remain the group-level read.
        private val memberRssiValue = AtomicReference<Int?>(null)
        private val memberPayloadValue = AtomicReference<String?>(null)
        // Wall-clock times (System.currentTimeMillis) at which a group or member advertisement was last
        // seen; reads go stale via FindMyPhoneSignal.isReadingFresh. Kept separate so a later group-only
        // packet never keeps the member read fresh.
        private val lastHeardAt = AtomicReference<Long?>(null)
        /**
         * Written only on a member match, so group-only packets never refresh the member read.
         */
        private val lastMemberHeardAt = AtomicReference<Long?>(null)
        /**
         * Starts as not available until start runs; onScanFailed may overwrite it later from the
         * callback.
         */
        @Volatile private var state: WarmSignalAvailability =
            WarmSignalAvailability.BLUETOOTH_NOT_AVAILABLE

        /** Latest advertisement support and permission state. */
        fun availability(): WarmSignalAvailability = state

        /** Smoothed signal of the latest family advertisement while it is fresh, else `null`.
         *  This is the group-level read, not member-scoped. */
        fun latestRssi(): Int? = if (isFresh(lastHeardAt.get())) latestRssi.get() else null

        /** Payload of the latest family advertisement while it is fresh, else `null`.
         *  This is the group-level payload — see [memberPayload] for the member read. */
        fun latestPayload(): String? = if (isFresh(lastHeardAt.get())) latestPayload.get() else null

        /** Smoothed signal of this member's own beacon, fresh by the member's own last-hit time,
         *  else `null`. */
        fun memberRssi(): Int? =
            if (isFresh(lastMemberHeardAt.get())) memberRssiValue.get() else null

        /** Payload of this member's own beacon if it was heard recently, else `null`. */
        fun memberPayload(): String? =
            if (isFresh(lastMemberHeardAt.get())) memberPayloadValue.get() else null

        /** Whether [heardAt] (a System.currentTimeMillis wall-clock, or null) is still inside the
         *  find-my-phone staleness window. */
        private fun isFresh(heardAt: Long?): Boolean =
            heardAt != null && FindMyPhoneSignal.isReadingFresh(heardAt, System.currentTimeMillis())

        /** Starts scanning only for the family service UUID and returns the resulting availability. */
        fun start(): WarmSignalAvailability {
            // Stopping first means a repeated start never leaves an earlier callback registered.
            stop()
            if (!hasScanPermission()) {
                state = WarmSignalAvailability.BLUETOOTH_NOT_ALLOWED
                return state
            }
            // A missing adapter and a switched-off adapter both report not available.
            val adapter = bluetoothAdapter()
            if (adapter == null || !adapter.isEnabled) {
                state = WarmSignalAvailability.BLUETOOTH_NOT_AVAILABLE
                return state
            }
            // Reading the scanner can throw or return null when Bluetooth changes state, and both
            // outcomes end as not available.
            val activeScanner = try {
                adapter.bluetoothLeScanner
            } catch (_: Exception) {
                null
            }
            if (activeScanner == null) {
                state = WarmSignalAvailability.BLUETOOTH_NOT_AVAILABLE
                return state
            }
            // The callbacks only write atomics and the volatile state, so they may run on whatever
            // thread the platform uses.
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    rememberSignal(result)
                }

                // Batched results are handled one by one, exactly as single results are.
                override fun onBatchScanResults(results: List<ScanResult>) {
                    results.forEach(::rememberSignal)
                }

                // A failure arriving after start returned READY replaces the state, so
                // availability() reflects it.
                override fun onScanFailed(errorCode: Int) {
                    state = ScanOutcome.availabilityForFailure(errorCode)
                }
            }
            return try {
                // Filtering on the beacon UUID means only advertisements carrying that service
                // reach rememberSignal.
                val filters = listOf(
                    ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid(beaconId))
                        .build(),
                )
                val settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()
                // If startScan throws, scanner and scanCallback stay null from the earlier stop,
                // so no registration is remembered.
                activeScanner.startScan(filters, settings, callback)
                scanner = activeScanner
                scanCallback = callback
                state = WarmSignalAvailability.READY
                state
            } catch (_: SecurityException) {
                state = WarmSignalAvailability.BLUETOOTH_NOT_ALLOWED
                state
            } catch (_: Exception) {
                state = WarmSignalAvailability.BLUETOOTH_NOT_AVAILABLE
                state
            }
        }

        /** Stops the callback owned by this scanner and clears the associated state. */
        fun stop() {
            // Local copies let the null check and the stop call use the same pair of values.
            val activeScanner = scanner
            val activeCallback = scanCallback
            if (activeScanner != null && activeCallback != null) {
                try {
                    activeScanner.stopScan(activeCallback)
                } catch (_: SecurityException) {
                    SafeLog.w(LOG_TAG, "Stopping the nearby-device scan was refused")
                } catch (_: Exception) {
                    SafeLog.w(LOG_TAG, "Stopping the nearby-device scan failed")
                }
            }
            // Cleared even when stopScan threw, so the next start begins with no registration.
            scanner = null
            scanCallback = null
        }

        /** Clears only the signal read; the scan registration is left as it is. */
        fun reset() {
            // Clearing the timestamps makes every getter return null until a new advertisement
            // arrives.
            latestRssi.set(null)
            latestPayload.set(null)
            memberRssiValue.set(null)
            memberPayloadValue.set(null)
            lastHeardAt.set(null)
            lastMemberHeardAt.set(null)
        }

        /**
         * The lookup tries the exact ParcelUuid key, then any entry whose uuid equals beaconId,
         * and finally the only entry when there is exactly one; with two or more entries under
         * other UUIDs it returns null.
         */
        private fun serviceDataBytes(result: ScanResult): ByteArray? {
            val record = result.scanRecord ?: return null
            val serviceData = record.serviceData ?: return null
            if (serviceData.isEmpty()) return null
            serviceData[ParcelUuid(beaconId)]?.let { return it }
            serviceData.forEach { (uuid, data) ->
                if (uuid.uuid == beaconId) return data
            }
            return if (serviceData.size == 1) serviceData.values.first() else null
        }

        /**
         * Decoding errors and blank payloads are dropped before any field is written, so a bad
         * packet never refreshes the read.
         */
        private fun rememberSignal(result: ScanResult) {
            val payload = try {
                serviceDataBytes(result)?.toString(Charsets.UTF_8)
            } catch (_: Exception) {
                null
            }
            if (payload.isNullOrBlank()) return
            // One timestamp serves both the group read and the member read, so they agree for the
            // same packet.
            val now = System.currentTimeMillis()
            lastHeardAt.set(now)
            latestPayload.set(payload)
            // After reset the previous value is null, and smoothRssi receives that null alongside
            // the new reading.
            latestRssi.set(FindMyPhoneSignal.smoothRssi(latestRssi.get(), result.rssi))
            // Also keep the smoothed signal of this member's own beacon, without touching the
            // group-level read above. The member's fields update only on a member match.
            if (memberPhone.isNotBlank() &&
                beaconMatchesMember(payload, memberPhone)
            ) {
                // These fields are written only when a member phone is set and its digit token
                // matches the payload.
                lastMemberHeardAt.set(now)
                memberPayloadValue.set(payload)
                memberRssiValue.set(FindMyPhoneSignal.smoothRssi(memberRssiValue.get(), result.rssi))
            }
        }

        /**
         * API 31 and later check BLUETOOTH_SCAN; older versions check the legacy BLUETOOTH
         * permission.
         */
        private fun hasScanPermission(): Boolean {
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Manifest.permission.BLUETOOTH_SCAN
            } else {
                Manifest.permission.BLUETOOTH
            }
            return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Lookup errors are turned into null, which start reports as not available.
         */
        private fun bluetoothAdapter(): BluetoothAdapter? {
            return try {
                (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Geofence transition detector. Keeps an in-memory inside/outside state per zone, so the first
     * current fix inside the radius yields one arrival and the next current fix outside it one
     * departure. Stale, future or missing fixes are ignored without changing the state.
     */
    class ArrivalDepartureMonitor(
        private val maxFixAgeMillis: Long = ARRIVAL_MAX_FIX_AGE_MS,
    ) {
        /**
         * ARRIVED when a zone changes from outside to inside, DEPARTED when it changes from inside
         * to outside.
         */
        enum class Event { ARRIVED, DEPARTED }

        /**
         * Maps zone id to whether the last accepted fix was inside; a concurrent map lets
         * positions arrive from different threads.
         */
        private val insideState = ConcurrentHashMap<String, Boolean>()

        /**
         * Called on each position. Returns the transition, if any; a point exactly on the radius
         * counts as inside.
         */
        fun onPosition(
            zoneId: String,
            zoneLatitude: Double,
            zoneLongitude: Double,
            zoneRadiusMeters: Double,
            latitude: Double,
            longitude: Double,
            fixTimestampMillis: Long,
            nowMillis: Long,
        ): Event? {
            // Invalid zones and unknown fix times return early, before the map is touched.
            if (zoneId.isBlank() || zoneRadiusMeters <= 0.0) return null
            if (fixTimestampMillis <= 0L) return null
            val ageMillis = nowMillis - fixTimestampMillis
            // With the 120 s default, a fix 121 s old is ignored, and the zone keeps its previous
            // state.
            if (ageMillis > maxFixAgeMillis) return null
            if (ageMillis < -FIX_CLOCK_SKEW_TOLERANCE_MS) return null
            val distanceMeters = haversineMeters(latitude, longitude, zoneLatitude, zoneLongitude)
            // A point exactly on the radius counts as inside because the comparison is <=.
            val hereNow = distanceMeters <= zoneRadiusMeters
            // put returns the previous state, or null the first time this zone is seen.
            val wasHere = insideState.put(zoneId, hereNow)
            return when {
                // A first fix outside stores false with no event, so later entering the zone
                // yields ARRIVED rather than nothing; a first fix inside yields ARRIVED at once.
                wasHere == null -> if (hereNow) Event.ARRIVED else null
                // Repeated fixes on the same side yield nothing, so each crossing reports once.
                wasHere == hereNow -> null
                hereNow -> Event.ARRIVED
                else -> Event.DEPARTED
            }
        }

        /**
         * After clearing, the first fix inside every zone produces a new ARRIVED.
         */
        fun reset() {
            insideState.clear()
        }
    }

    /**
     * The report gate. Within [refreshIntervalMillis] of the anchor a position is only reported
     * once it has moved at least [minDisplacementMeters]; after the interval it is reported again
     * regardless of movement.
     *
     * [attempted]/[confirmed] are split: [shouldReport] decides whether a position is reportable;
     * [onAttempted], [onConfirmed] and [reset] each have their own write.
     */
    class LocationReportGate(
        private val minDisplacementMeters: Double = MIN_DISPLACEMENT_METERS,
        private val refreshIntervalMillis: Long = REPORT_REFRESH_INTERVAL_MS,
    ) {
        /**
         * Position and the time it was recorded; shouldReport measures both distance and elapsed
         * time from it.
         */
        data class Anchor(
            val latitude: Double,
            val longitude: Double,
            val atMillis: Long,
        )

        /** The last attempted report. */
        @Volatile private var attempted: Anchor? = null
        /** The last confirmed report. */
        @Volatile private var confirmed: Anchor? = null

        /** Gating anchor = the last confirmed report, falling back to [attempted] before anything
         *  has been confirmed. */
        fun anchor(): Anchor? = confirmed ?: attempted

        /**
         * Unlike anchor, this never falls back to the attempted report.
         */
        fun confirmedAnchor(): Anchor? = confirmed

        /**
         * Time-first: the report is due when [nowMillis] has crossed the refresh window since the
         * gate anchor. The displacement floor applies only within that window, so real movement
         * reports early without ever delaying a stationary re-report past the window. A missing or
         * future anchor fails open.
         */
        fun shouldReport(latitude: Double, longitude: Double, nowMillis: Long): Boolean {
            // Without any anchor the first position is always reportable.
            val anchor = anchor() ?: return true
            val elapsed = nowMillis - anchor.atMillis
            // Example with the defaults: anchor at t=0; at t=30 s a move of 5 m is refused and a
            // move of 12 m is allowed; at t=90 s anything is allowed; a negative elapsed time,
            // such as after a clock change, is also allowed.
            if (elapsed < 0 || elapsed >= refreshIntervalMillis) return true
            val moved = haversineMeters(anchor.latitude, anchor.longitude, latitude, longitude)
            // Distance is measured from the anchor, not from the last refused position, so slow
            // drift adds up until it reaches 10 m.
            return moved >= minDisplacementMeters
        }

        /** Records an attempted report; it gates until a report is confirmed. */
        fun onAttempted(latitude: Double, longitude: Double, nowMillis: Long) {
            // Only the attempted anchor moves, so a confirmed anchor still wins in anchor() until
            // onConfirmed replaces it.
            attempted = Anchor(latitude, longitude, nowMillis)
        }

        /** Records a confirmed report; it becomes both the confirmed and the attempted anchor. */
        fun onConfirmed(latitude: Double, longitude: Double, nowMillis: Long) {
            confirmed = Anchor(latitude, longitude, nowMillis)
            // Aligning attempted with confirmed stops an older attempt from being used after a
            // later confirmation.
            attempted = confirmed
        }

        /** Clears both anchors so the next position is always reported. */
        fun reset() {
            // Both anchors are cleared, so anchor() returns null and shouldReport returns true.
            attempted = null
            confirmed = null
        }
    }

    /**
     * Minimal Kalman filter for stabilising raw GPS coordinates into a
     * smoothed result. Each call to [process] takes a new raw fix (latitude,
     * longitude, accuracy in metres, timestamp in milliseconds) and returns
     * the smoothed (lat, lng) pair.
     */
    @VisibleForTesting
    internal class GpsKalmanFilter(
        private val qMetresPerSecond: Float = 3f,
    ) {
        /**
         * Last smoothed latitude; it is meaningful only while variance is not negative.
         */
        private var lastLat: Double = 0.0
        private var lastLng: Double = 0.0
        /**
         * A negative variance marks an empty filter; process and lastPosition both test for it.
         */
        private var variance: Float = -1f
        /**
         * Time of the last prediction step, used to measure how long uncertainty has grown.
         */
        private var timestampMs: Long = 0L

        /** Returns the last smoothed position, or null before the first fix. */
        fun lastPosition(): GeoCoordinates? =
            if (variance < 0f) null else GeoCoordinates(lastLat, lastLng)

        /** Resets filter state. */
        fun reset() {
            lastLat = 0.0
            lastLng = 0.0
            variance = -1f
            timestampMs = 0L
        }

        /**
         * Feed a raw GPS fix. Returns the smoothed (latitude, longitude).
         *
         * @param newLat       Raw latitude
         * @param newLng       Raw longitude
         * @param accuracy     Horizontal accuracy in metres
         * @param timeMs       Fix timestamp in millis
         */
        fun process(
            newLat: Double,
            newLng: Double,
            accuracy: Float,
            timeMs: Long,
        ): Pair<Double, Double> {
            // Clamp accuracy to a minimum of 1 metre to avoid divide-by-zero.
            val acc = if (accuracy < 1f) 1f else accuracy

            // The first fix is returned unchanged and sets the variance to the squared accuracy:
            // 10 m gives 100.
            if (variance < 0f) {
                // First fix: initialise the filter state.
                lastLat = newLat
                lastLng = newLng
                variance = acc * acc
                timestampMs = timeMs
                return Pair(newLat, newLng)
            }

            // A fix with an equal or earlier timestamp skips prediction, so it still corrects the
            // position without adding uncertainty.
            val dtMs = timeMs - timestampMs
            if (dtMs > 0L) {
                // Predict phase: inflate variance by process noise × elapsed time.
                val dtSec = dtMs.toFloat() / 1000f
                // Uncertainty grows by q² per second: with q=3 and 2 s elapsed, 100 becomes 100 +
                // 9×2 = 118.
                variance += qMetresPerSecond * qMetresPerSecond * dtSec
                timestampMs = timeMs
            }

            // Update phase: Kalman gain and weighted correction.
            val k = variance / (variance + acc * acc)
            // Continuing the example with 10 m accuracy, k = 118 / (118 + 100) ≈ 0.54, so the
            // estimate moves about 54% of the way toward the new fix.
            lastLat += k * (newLat - lastLat)
            lastLng += k * (newLng - lastLng)
            // The variance shrinks after each update: (1 − 0.54) × 118 ≈ 54, so later fixes pull
            // less.
            variance = (1f - k) * variance

            // The returned pair is the filter's new state, which lastPosition will also report.
            return Pair(lastLat, lastLng)
        }
    }

    /**
     * The shared Kalman filter instance, keeping state across successive fixes.
     */
    private val kalmanFilter = GpsKalmanFilter()

    /**
     * Checks whether the given coordinates are within [radiusMeters] of the
     * geofence centre.
     */
    fun isInsideGeofence(
        currentLat: Double,
        currentLng: Double,
        centerLat: Double,
        centerLng: Double,
        radiusMeters: Double,
    ): Boolean {
        // Great-circle distance from the current point to the zone centre.
        val distance = calculateHaversineDistanceMeters(
            lat1 = currentLat,
            lon1 = currentLng,
            lat2 = centerLat,
            lon2 = centerLng,
        )
        // Inclusive, matching ArrivalDepartureMonitor, so a point exactly on the edge is inside
        // for both.
        return distance <= radiusMeters
    }

    /**
     * True when there is no report anchor yet or the device has moved at least the minimum
     * displacement from it.
     */
    fun hasMovedSinceLastReport(latitude: Double, longitude: Double): Boolean {
        // Unlike shouldReport, no time window applies here; only distance from the gate anchor
        // counts.
        val anchor = reportGate.anchor() ?: return true
        return haversineMeters(anchor.latitude, anchor.longitude, latitude, longitude) >=
            MIN_DISPLACEMENT_METERS
    }

    /**
     * Feeds a raw fix through the shared Kalman filter and returns the smoothed coordinates.
     */
    fun applyRawPosition(
        latitude: Double,
        longitude: Double,
        accuracy: Float,
        timeMillis: Long,
    ): GeoCoordinates {
        // Holding the filter lock makes each process call atomic with respect to reset and
        // lastPosition.
        val smoothed = synchronized(kalmanFilter) {
            val (smoothedLat, smoothedLng) =
                kalmanFilter.process(latitude, longitude, accuracy, timeMillis)
            GeoCoordinates(smoothedLat, smoothedLng)
        }
        return smoothed
    }

    /** The filter's last smoothed position, or null before the first fix. */
    fun smoothedPosition(): GeoCoordinates? = synchronized(kalmanFilter) { kalmanFilter.lastPosition() }

    /** Deterministic family beacon UUID; the raw family code is not used as the BLE identifier. */
    fun familyBeaconId(groupCode: String): UUID {
        // Trimming and upper-casing map " abc " and "ABC" to the same beacon UUID.
        val normalised = groupCode.trim().uppercase(Locale.ROOT)
        // nameUUIDFromBytes produces a name-based version-3 UUID, so every device with the same
        // code gets the same identifier.
        return UUID.nameUUIDFromBytes(("sampleapp-family:" + normalised).toByteArray(Charsets.UTF_8))
    }

    /** The member token carried in the family beacon: at most the last ten digits of the phone. */
    fun familyBeaconPayload(memberPhone: String): String {
        // Only digits are kept; a phone with 12 digits keeps its last 10, one with 7 keeps all 7,
        // and a phone with no digits gives an empty token.
        return memberPhone.filter { it.isDigit() }.let { digits ->
            if (digits.length > 10) digits.takeLast(10) else digits
        }
    }

    /** Matches a heard member token after the family service has filtered the packet. */
    fun beaconMatchesMember(heardPayload: String, memberPhone: String): Boolean {
        // Non-digits in the heard payload are dropped too, so formatting differences do not block
        // a match.
        val heardToken = heardPayload.filter { it.isDigit() }
        val expectedToken = familyBeaconPayload(memberPhone)
        // An empty token on either side never matches.
        if (expectedToken.isBlank() || heardToken.isBlank()) return false
        // Both sides are cut to their last ten digits, so a longer heard token still matches on
        // its ending.
        return heardToken.takeLast(10) == expectedToken.takeLast(10)
    }

    /** True when the Bluetooth permission required by the scanner is granted. */
    fun canScanNearbyDevices(context: Context): Boolean {
        // The same version split as the scanner's own check, for callers that have no scanner
        // instance.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.BLUETOOTH
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /** True when the Bluetooth permission required by the advertiser is granted. */
    fun canAdvertiseFamilyMarker(context: Context): Boolean {
        // API 31 and later need BLUETOOTH_ADVERTISE; older versions check BLUETOOTH_ADMIN.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_ADVERTISE
        } else {
            Manifest.permission.BLUETOOTH_ADMIN
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /** Starts/stops the child's family beacon advertisement. */
    class FamilyBeaconAdvertiser(
        private val appContext: Context,
        private val beaconId: UUID,
    ) {
        /**
         * Kept only after startAdvertising returns without throwing, so stop targets the
         * registered advertisement.
         */
        private var advertiser: BluetoothLeAdvertiser? = null
        private var callback: AdvertiseCallback? = null

        fun start(memberPhone: String): Boolean {
            // Any earlier advertisement is stopped first, so at most one runs per instance.
            stop()
            val payload = familyBeaconPayload(memberPhone)
            // An empty token or a missing permission returns false before any Bluetooth call.
            if (payload.isBlank() || !hasAdvertisePermission()) return false
            val adapter = try {
                (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            } catch (_: Exception) {
                null
            } ?: return false
            // A switched-off adapter returns false without reading the advertiser.
            if (!adapter.isEnabled) return false
            val activeAdvertiser = try {
                adapter.bluetoothLeAdvertiser
            } catch (_: Exception) {
                null
            } ?: return false
            // Not connectable, with timeout 0, which the platform treats as no time limit, so the
            // marker stays on until stop.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(false)
                .setTimeout(0)
                .build()
            // The beacon UUID goes in the advertisement and the token goes in the scan response as
            // service data under the beacon UUID, the same key serviceDataBytes looks up first, so
            // each packet fits the legacy size; the device name is left out.
            val data = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid(beaconId))
                .build()
            val scanResponse = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceData(ParcelUuid(beaconId), payload.toByteArray(Charsets.UTF_8))
                .build()
            // Only success is overridden, so start cannot learn of a start failure reported later
            // through the callback.
            val activeCallback = object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings) = Unit
            }
            // true means only that startAdvertising returned without throwing.
            return try {
                activeAdvertiser.startAdvertising(settings, data, scanResponse, activeCallback)
                advertiser = activeAdvertiser
                callback = activeCallback
                true
            } catch (_: Exception) {
                false
            }
        }

        /**
         * The stop steps match WarmSignalScanner.stop: stop the owned callback if present, log
         * failures and always clear the fields.
         */
        fun stop() {
            val activeAdvertiser = advertiser
            val activeCallback = callback
            if (activeAdvertiser != null && activeCallback != null) {
                try {
                    activeAdvertiser.stopAdvertising(activeCallback)
                } catch (_: SecurityException) {
                    SafeLog.w(LOG_TAG, "Stopping the family marker was refused")
                } catch (_: Exception) {
                    SafeLog.w(LOG_TAG, "Stopping the family marker failed")
                }
            }
            advertiser = null
            callback = null
        }

        /**
         * Same version split as canAdvertiseFamilyMarker, checked against the stored application
         * context.
         */
        private fun hasAdvertisePermission(): Boolean {
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Manifest.permission.BLUETOOTH_ADVERTISE
            } else {
                Manifest.permission.BLUETOOTH_ADMIN
            }
            return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Reads the device location and returns it only when the report gate lets it through; the
     * returned position then becomes the gate's attempted anchor.
     */
    suspend fun getCurrentChildLocation(
        context: Context,
    ): ChildLocation? {
        // The read also advances the Kalman filter, even when the gate then refuses the position.
        val snapshot = readDeviceLocation(context)
        val location = snapshot.location ?: return null
        val now = System.currentTimeMillis()
        // The gate compares the smoothed position, not the raw fix, against its anchor.
        if (!reportGate.shouldReport(location.latitude, location.longitude, now)) return null
        // A gated-out position returns above without moving the anchor, so later stationary
        // positions still compare against the original anchor.
        reportGate.onAttempted(location.latitude, location.longitude, now)
        // The caller is expected to call confirmLocationShared after a successful share; until
        // then the attempted anchor gates later reads.
        return location
    }

    /**
     * Records that [latitude]/[longitude] was shared successfully; it becomes the confirmed anchor
     * of the report gate.
     */
    fun confirmLocationShared(latitude: Double, longitude: Double, nowMillis: Long = System.currentTimeMillis()) {
        // Both anchors move here, so the next check is measured from this shared position and
        // time.
        reportGate.onConfirmed(latitude, longitude, nowMillis)
    }

    /** The last confirmed position (lat, lng, epoch ms), or null if none yet. */
    fun confirmedPosition(): LocationReportGate.Anchor? = reportGate.confirmedAnchor()

    /**
     * Why there is no fix, from the device location switch: switched off when no location manager
     * or no GPS/network provider is enabled, otherwise no position yet.
     */
    private fun missingPositionReason(context: Context): LocationUnavailableReason {
        // The answer depends only on whether GPS or network is enabled; no location manager counts
        // as off.
        val locationOn = try {
            (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.let {
                it.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } ?: false
        } catch (_: Exception) {
            // If asking the providers throws, location counts as on, so the reason becomes
            // NO_POSITION_YET.
            true
        }
        return if (!locationOn) {
            LocationUnavailableReason.LOCATION_SWITCHED_OFF
        } else {
            LocationUnavailableReason.NO_POSITION_YET
        }
    }

    /**
     * Reads the freshest last-known fix from the enabled providers, smooths it through the shared
     * Kalman filter and returns it with its place name, or the reason no location was produced.
     */
    @SuppressLint("MissingPermission")
    suspend fun readDeviceLocation(context: Context): DeviceLocationSnapshot =
        withContext(Dispatchers.IO) {
            val hasLocationPermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            // Permission is checked first, so without it SHARING_PAUSED is never reported.
            if (!hasLocationPermission) {
                return@withContext DeviceLocationSnapshot(
                    location = null,
                    reason = LocationUnavailableReason.PERMISSION_MISSING,
                )
            }

            // Quiet hours pause sharing before any location access.
            if (isQuietHoursActive()) {
                return@withContext DeviceLocationSnapshot(
                    location = null,
                    reason = LocationUnavailableReason.SHARING_PAUSED,
                )
            }

            // Only enabled providers are asked; among their last-known fixes the one with the
            // latest time wins, and any exception gives no fix.
            val latestFix = try {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .filter { provider -> locationManager?.isProviderEnabled(provider) == true }
                    .mapNotNull { provider -> locationManager?.getLastKnownLocation(provider) }
                    .maxByOrNull { location -> location.time }
            } catch (_: Exception) {
                null
            }
            // No fix means no fixAgeMillis either, so the snapshot keeps its default of -1.
            if (latestFix == null) {
                return@withContext DeviceLocationSnapshot(
                    location = null,
                    reason = missingPositionReason(context),
                )
            }

            val now = System.currentTimeMillis()
            // The age is computed before the freshness check, so refused fixes still report how
            // old they were.
            val fixAgeMillis = now - latestFix.time
            // A stale or too-far-future fix is returned as NO_POSITION_YET and never reaches the
            // filter.
            if (!isFixCurrent(latestFix.time, now)) {
                return@withContext DeviceLocationSnapshot(
                    location = null,
                    reason = LocationUnavailableReason.NO_POSITION_YET,
                    fixAgeMillis = fixAgeMillis,
                )
            }

            // Smoothing uses the fix's own time and accuracy, so the filter's uncertainty grows
            // with the real gap between fixes.
            val smoothed = applyRawPosition(latestFix.latitude, latestFix.longitude, latestFix.accuracy, latestFix.time)
            // The cache holds the smoothed value, not the raw fix.
            lastKnownCoords.set(smoothed)
            // Geocoding runs after smoothing, so the place name matches the returned coordinate.
            val place = reverseGeocode(context, smoothed.latitude, smoothed.longitude)
            DeviceLocationSnapshot(
                location = ChildLocation(
                    latitude = smoothed.latitude,
                    longitude = smoothed.longitude,
                    addressText = place.orEmpty(),
                ),
                fixAgeMillis = fixAgeMillis,
            )
        }

    /**
     * Converts coordinates into a place name through the platform geocoder, or null when none is
     * available.
     */
    @SuppressLint("MissingPermission")
    private suspend fun reverseGeocode(
        context: Context,
        lat: Double,
        lng: Double,
    ): String? = withContext(Dispatchers.IO) {
        // Any exception from the geocoder ends as null, as does a device without a geocoder.
        runCatching {
            if (!Geocoder.isPresent()) return@runCatching null
            @Suppress("DEPRECATION")
            val addresses = Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)
            // Only the first result is requested and used.
            val address = addresses?.firstOrNull()
            // Preference runs from sub-locality to street, then locality, then admin area,
            // skipping blank values; null when all are missing.
            address?.subLocality?.takeIf { it.isNotBlank() }
                ?: address?.thoroughfare?.takeIf { it.isNotBlank() }
                ?: address?.locality?.takeIf { it.isNotBlank() }
                ?: address?.adminArea?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }
}
