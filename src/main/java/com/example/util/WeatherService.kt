/*
 * Keeps one shared weather reading, plus a long and a short status message, as state flows that
 * screens observe, and refreshes them in the background. A refresh goes from refreshWeather to
 * lookUpTheSky. That uses the place the user chose, kept in shared prefs, or else finds the
 * phone's position by racing a fresh fix against a remembered one. fetchReading then asks the
 * weather source, names the place with the geocoder, builds a WeatherData, publishes it and caches
 * it as JSON. A failure never removes a reading already shown; it only sets a message when the
 * screen would otherwise be empty.
 */
package com.example.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/**
 * A single process-wide instance, so the flows, the throttle fields and the auto-refresh job are
 * shared by every caller and every screen sees the same reading.
 */
object WeatherService {
    /**
     * One prefs file holds both the cached reading's JSON and the chosen place's four fields;
     * clearManualCity removes only the place keys and leaves the cached reading.
     */
    private const val PREFS_NAME = "whocaller_weather_cache"
    private const val KEY_CACHED_JSON = "cached_weather_json"
    private const val KEY_MANUAL_CITY = "manual_city_override"
    private const val KEY_MANUAL_LAT = "manual_lat_override"
    private const val KEY_MANUAL_LON = "manual_lon_override"
    private const val KEY_MANUAL_ZONE = "manual_zone_override"

    /** What is said while there is no reading to show. */
    const val MESSAGE_FINDING_PLACE = "Looking for your location…"
    /**
     * Each long message has a short partner below, paired by shortFor; a new message needs a
     * branch there too, or its short form falls back to SHORT_FINDING_PLACE.
     */
    const val MESSAGE_NEEDS_LOCATION = "Turn on location for the weather where you are"
    const val MESSAGE_LOCATION_OFF =
        "Location is off, so we cannot show the weather where you are or share your place. " +
            "Turn it on in your phone's settings whenever you are ready."
    const val MESSAGE_CANNOT_FIND_PLACE =
        "We couldn't find where you are - try again in a moment"
    const val MESSAGE_NO_CONNECTION = "Can't reach the weather service right now"

    /** The same things said shortly, where there is only room for a word or two. */
    const val SHORT_FINDING_PLACE = "Finding location"
    const val SHORT_NEEDS_LOCATION = "Turn on location"
    const val SHORT_LOCATION_OFF = "Location is off"
    const val SHORT_CANNOT_FIND_PLACE = "Location not found"
    const val SHORT_NO_CONNECTION = "No connection"

    /**
     * Time the last lookup was started, written only when a fetch is actually launched;
     * refreshWeather measures MIN_LOOKUP_GAP_MS from it.
     */
    @Volatile
    private var lastLookupAtMs = 0L

    /**
     * Set on the caller's thread just before launching and reset in the coroutine's finally block,
     * so a fetch that throws still lets later fetches run.
     */
    @Volatile
    private var isRefreshing = false

    /**
     * Ten minutes, that is 600,000 ms.
     */
    private const val MIN_LOOKUP_GAP_MS = 10 * 60_000L

    /**
     * Number of startAutoRefresh calls not yet matched by stopAutoRefresh; the loop is cancelled
     * only when this returns to zero.
     */
    private var autoRefreshRefs = 0

    /** How long a fetched reading counts as fresh. */
    const val FRESH_WINDOW_MS = 15 * 60_000L

    /** How old a freshly asked-for position may be and still be used. */
    private const val MAX_POSITION_AGE_MS = 10 * 60_000L

    /** How old a remembered position may be and still be used. */
    private const val MAX_REMEMBERED_POSITION_AGE_MS = 2 * 60L * 60_000L

    /** How long finding where the phone is may take in all. */
    const val POSITION_TIMEOUT_MS = 8_000L

    /** Refresh cadence for [startAutoRefresh] callers. */
    const val AUTO_REFRESH_INTERVAL_MS = 900_000L

    /**
     * Null means there is no reading to show. publishReading and publishUnavailable keep the two
     * message flows empty whenever a reading is present.
     */
    private val _weatherState = MutableStateFlow<WeatherData?>(null)
    val weatherState: StateFlow<WeatherData?> = _weatherState.asStateFlow()
    /**
     * Holds a full sentence only while there is no reading; screens show it in place of the
     * weather.
     */
    private val _weatherMessage = MutableStateFlow("")
    val weatherMessage: StateFlow<String> = _weatherMessage.asStateFlow()

    /** The short counterpart of [weatherMessage]. */
    private val _weatherShortMessage = MutableStateFlow("")
    val weatherShortMessage: StateFlow<String> = _weatherShortMessage.asStateFlow()
    /**
     * SupervisorJob keeps one failed child, a refresh or the auto-refresh loop, from cancelling
     * the scope and stopping later launches; the IO dispatcher suits the blocking geocoder and
     * prefs calls.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The loop started by startAutoRefresh; null or inactive means no loop is running.
     */
    private var autoRefreshJob: Job? = null

    /** The application context from the last [init], so [fetchNow] can refresh without one. */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        // Load a saved place before anything asks where to look:
        // the first lookup has to go to the place that was chosen, not to the phone's location.
        manualPlaceKnown = readManualPlace(context)
        // The saved reading is published before the first refresh. If that refresh fails,
        // publishUnavailable keeps the saved reading on screen instead of showing an error.
        loadCachedWeather(context)
        refreshWeather(context)
    }

    /**
     * Fetches a fresh reading unless one was asked for within [MIN_LOOKUP_GAP_MS] and [force]
     * is not set.
     */
    fun refreshWeather(context: Context, force: Boolean = false) {
        // Captured before the checks, but stored in lastLookupAtMs only when a fetch launches, so
        // a call turned away for lack of permission does not start the gap.
        val now = System.currentTimeMillis()
        // No place chosen, and no location either: say so and leave it there.
        if (getManualCityOverride(context) == null && !hasLocationPermission(context)) {
            // Goes through publishUnavailable, so a reading already on screen stays there and only
            // the messages are cleared.
            publishUnavailable(MESSAGE_NEEDS_LOCATION)
            return
        }
        // Example: a lookup started 4 minutes ago gives 240,000 < 600,000, so a plain call returns
        // here. force skips only this check, not the busy check below.
        if (!force && now - lastLookupAtMs < MIN_LOOKUP_GAP_MS) return
        // Only one fetch at a time, forced or not.
        if (isRefreshing) return
        // Set before launch, on the calling thread, so a second call arriving while the coroutine
        // is still starting already sees the flag.
        isRefreshing = true
        lastLookupAtMs = now
        serviceScope.launch {
            try {
                // Runs again when the chosen place changed during the lookup, so the reading
                // published last is for the newest choice.
                do {
                    val placeAtStart = manualPlaceKnown
                    lookUpTheSky(context)
                } while (placeAtStart != manualPlaceKnown)
            } finally {
                isRefreshing = false
            }
        }
    }

    /** A refresh past the ten-minute gap, for the context given to [init]; nothing before it. */
    fun fetchNow() {
        appContext?.let { refreshWeather(it, force = true) }
    }

    /**
     * The weather switch turned on: starts the service when the weather can be found (a chosen
     * place or a location grant), else answers [WeatherToggleResult.NeedsPermission] and says so.
     */
    fun onWeatherToggledOn(context: Context): WeatherToggleResult? {
        if (getManualCityOverride(context) == null && !hasLocationPermission(context)) {
            publishUnavailable(MESSAGE_NEEDS_LOCATION)
            return WeatherToggleResult.NeedsPermission(MESSAGE_NEEDS_LOCATION)
        }
        init(context)
        return WeatherToggleResult.Started
    }

    /** The weather switch turned off: the refresh loop stops whoever started it. */
    fun onWeatherToggledOff() {
        autoRefreshRefs = 0
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    /**
     * Counts its callers; the first one starts a loop that refreshes the reading every
     * [AUTO_REFRESH_INTERVAL_MS] until the last one calls [stopAutoRefresh].
     */
    fun startAutoRefresh(context: Context) {
        // Every call counts, even when the loop is already running, so each start needs its own
        // stop.
        autoRefreshRefs++
        if (autoRefreshJob == null || autoRefreshJob?.isActive == false) {
            autoRefreshJob = serviceScope.launch {
                // The first refresh runs at once, then every 15 minutes. Each pass still goes
                // through the throttle, so a pass soon after a manual refresh does nothing.
                while (isActive) {
                    refreshWeather(context)
                    delay(AUTO_REFRESH_INTERVAL_MS)
                }
            }
        }
    }

    fun stopAutoRefresh() {
        // Clamped so an extra stop cannot push the count below zero, which would make later starts
        // fail to reach zero on their matching stop.
        autoRefreshRefs = (autoRefreshRefs - 1).coerceAtLeast(0)
        if (autoRefreshRefs == 0) {
            autoRefreshJob?.cancel()
            autoRefreshJob = null
        }
    }

    /**
     * Either grant counts here; askTheCombinedProvider separately checks for fine permission to
     * choose its accuracy.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isLocationServiceOn(context: Context): Boolean = LocationServicesStatus.isLocationOn(context)

    /** Location is switched off: say so. */
    fun publishLocationIsOff() = publishUnavailable(MESSAGE_LOCATION_OFF)

    /** The name of the place the user chose, or null when none was chosen. */
    fun getManualCityOverride(context: Context): String? {
        // Once a place is held in memory the prefs are not read. clearManualCity nulls this field,
        // so the next call falls through to the prefs, which then hold nothing.
        manualPlaceKnown?.let { return it.city }
        return try {
            // Reads only the name, so a name stored without coordinates counts as chosen here even
            // though readManualPlace would reject it.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_MANUAL_CITY, null)
                ?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            SafeLog.w("WeatherService", "The chosen place could not be read", e)
            null
        }
    }

    /** Looks up a typed place name, keeps it as the chosen place and refreshes for it. */
    fun setManualCity(context: Context, cityName: String, onComplete: ((Boolean) -> Unit)? = null) {
        // Runs in a new scope rather than serviceScope. onComplete is called on an IO thread, so a
        // caller touching views must switch threads itself.
        CoroutineScope(Dispatchers.IO).launch {
            // The geocoder call blocks, which is why this runs off the main thread; null means a
            // blank name, no result with coordinates, or a geocoder error.
            val place = askThePhoneForAPlace(context, cityName)
            if (place == null) {
                onComplete?.invoke(false)
                return@launch
            }
            // Coordinates are stored as floats and lose precision beyond about seven significant
            // digits. apply writes later, but the in-memory place is set just below, so the
            // refresh does not wait on the write.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_MANUAL_CITY, place.name)
                .putFloat(KEY_MANUAL_LAT, place.latitude.toFloat())
                .putFloat(KEY_MANUAL_LON, place.longitude.toFloat())
                .putString(KEY_MANUAL_ZONE, place.timeZoneId)
                .apply()
            // Set before the forced refresh, so lookUpTheSky uses the new place rather than the
            // one held before.
            manualPlaceKnown = ManualPlace(place.latitude, place.longitude, place.name, place.timeZoneId)
            // Forced past the ten-minute gap. If a fetch is already running this returns at once,
            // and that fetch runs again for the new place.
            refreshWeather(context, true)
            // true means the place was found and saved and a refresh was asked for, not that new
            // weather has arrived.
            onComplete?.invoke(true)
        }
    }

    fun clearManualCity(context: Context) {
        // All four keys go together, so readManualPlace never finds half a place.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_MANUAL_CITY)
            .remove(KEY_MANUAL_LAT)
            .remove(KEY_MANUAL_LON)
            .remove(KEY_MANUAL_ZONE)
            .apply()
        // Cleared in memory as well; otherwise getManualCityOverride and lookUpTheSky would keep
        // returning the old place.
        manualPlaceKnown = null
        // Forced, so the weather switches to the phone's own position at once, or says location is
        // needed.
        refreshWeather(context, true)
    }

    /** The place a typed name stands for. */
    data class NamedPlace(val latitude: Double, val longitude: Double, val name: String, val timeZoneId: String)

    // The chosen place once it has been read, so a refresh need not read the prefs again.
    @Volatile private var manualPlaceKnown: ManualPlace? = null

    // The last place name looked up, so nearby coordinates do not ask the geocoder again.
    @Volatile private var placeMemo: PlaceMemo? = null

    /**
     * Only one memo is kept, and a lookup outside it replaces it. In matches, 0.001 degree of
     * latitude is about 111 m. Example: 59.9139 against 59.9145 differs by 0.0006, so the stored
     * place is reused.
     */
    private data class PlaceMemo(val latitude: Double, val longitude: Double, val place: Place) {
        // About a hundred metres either way.
        fun matches(latitude: Double, longitude: Double): Boolean =
            abs(this.latitude - latitude) < 0.001 && abs(this.longitude - longitude) < 0.001
    }

    /** Fetches the weather for the chosen place, or else for where the phone is. */
    private suspend fun lookUpTheSky(context: Context) {
        // A place the user chose is checked before anything else is asked for.
        (manualPlaceKnown ?: readManualPlace(context))?.let { chosen ->
            fetchReading(context, chosen.latitude, chosen.longitude, knownCity = chosen.city, knownTimeZoneId = chosen.timeZoneId)
            // Returns from the whole function, so a chosen place needs neither location permission
            // nor a position request.
            return
        }

        // Without location and without a chosen place there is nothing to look up.
        if (!hasLocationPermission(context)) {
            // refreshWeather already checks this, but permission can be withdrawn between that
            // check and this coroutine running.
            publishUnavailable(MESSAGE_NEEDS_LOCATION)
            return
        }

        // Shown only when there is no reading or the current one is older than FRESH_WINDOW_MS.
        publishSearching(MESSAGE_FINDING_PLACE)
        // Takes at most POSITION_TIMEOUT_MS, 8 s, whatever the sources do.
        val location = resolveLivePosition(context)

        // Null covers a timeout, no usable fix from either source, or location switched off; the
        // state of the location service picks which message is shown.
        if (location == null) {
            publishUnavailable(
                if (isLocationServiceOn(context)) MESSAGE_CANNOT_FIND_PLACE
                else MESSAGE_LOCATION_OFF
            )
            return
        }

        // Empty names leave naming to the geocoder. If it finds nothing the city stays blank, and
        // the insight line then says "your area".
        fetchReading(context, location.latitude, location.longitude, knownCity = "", knownTimeZoneId = "")
    }

    /** Every field that names a place, read as one: a written place is all of them or nothing. */
    private data class ManualPlace(val latitude: Double, val longitude: Double, val city: String, val timeZoneId: String)

    /** The place the user chose, read from the prefs, or null. */
    private fun readManualPlace(context: Context): ManualPlace? {
        /**
         * Any exception is logged and read as no chosen place.
         */
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The return null leaves the whole function from inside the try expression when no
            // name is stored.
            val city = prefs.getString(KEY_MANUAL_CITY, null)
                ?.takeIf { it.isNotBlank() }
                ?: return null
            // The 0f default makes a missing coordinate read as zero, which the next check
            // rejects.
            val lat = prefs.getFloat(KEY_MANUAL_LAT, 0f).toDouble()
            val lon = prefs.getFloat(KEY_MANUAL_LON, 0f).toDouble()
            // A zero coordinate means none was written.
            if (lat == 0.0 || lon == 0.0) return null
            // A missing zone becomes empty; fetchReading then takes the zone from the longitude,
            // and buildReading takes the device zone if both are blank.
            ManualPlace(lat, lon, city, prefs.getString(KEY_MANUAL_ZONE, "") ?: "")
        } catch (e: Exception) {
            SafeLog.e("WeatherService", "The chosen place could not be read", e)
            null
        }
    }

    /** Where the phone is now, or failing that, where it was lately. */
    private suspend fun resolveLivePosition(context: Context): Location? =
        awaitPosition(
            askForFreshPosition = { askForAFreshFix(context) },
            askForRememberedPosition = { rememberedPosition(context) },
        )

    /**
     * Asks both sources at once within [timeoutMillis]; a fresh position wins, and the
     * remembered one is used only when no fresh one comes.
     */
    internal suspend fun awaitPosition(
        askForFreshPosition: suspend () -> Location?,
        askForRememberedPosition: suspend () -> Location?,
        timeoutMillis: Long = POSITION_TIMEOUT_MS,
    ): Location? = coroutineScope {
        // coroutineScope ties the async child to this call, and the remembered search is cancelled
        // once an answer is chosen or the budget runs out.
        // Started first, so the remembered answer is ready by the time a fresh search gives
        // up.
        val remembered = async { askForRememberedPosition() }
        withTimeoutOrNull(timeoutMillis) {
            // The fresh search spends up to two halves of the same 8 s budget, 4 s for the fused
            // provider and 4 s for the phone's own providers.
            val fresh = askForFreshPosition()
            if (fresh != null) {
                // Stops the remembered lookup once a fresh fix wins, so it does not keep running
                // for nothing.
                remembered.cancel()
                fresh
            } else {
                // May itself be null, in which case the whole result is null.
                remembered.await()
            }
        // When the budget runs out, a remembered answer already in hand is still used.
        } ?: (if (remembered.isCompleted && !remembered.isCancelled) remembered.await() else null)
            .also { remembered.cancel() }
    }

    /** The fused provider first, then the phone's own providers, half the budget each. */
    private suspend fun askForAFreshFix(context: Context): Location? {
        // takeIf rejects a fix at (0, 0) or older than ten minutes, and control falls through to
        // the phone's own providers.
        withTimeoutOrNull(POSITION_TIMEOUT_MS / 2) { askTheCombinedProvider(context) }
            ?.takeIf { isUsablePosition(it) }
            ?.let { return it }
        // These 4 s are shared by the network and GPS attempts in askThePhonesOwnProvider, not
        // given to each.
        return withTimeoutOrNull(POSITION_TIMEOUT_MS / 2) { askThePhonesOwnProvider(context) }
            ?.takeIf { isUsablePosition(it) }
    }

    /** One current fix from the fused provider, as accurate as the granted permission allows. */
    @SuppressLint("MissingPermission")
    private suspend fun askTheCombinedProvider(context: Context): Location? {
        val signal = CancellationTokenSource()
        return try {
            // High accuracy is asked for only when fine permission is granted; with coarse only,
            // balanced power accuracy is used. await suspends until the task completes.
            LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(
                    if (hasFineLocationPermission(context)) Priority.PRIORITY_HIGH_ACCURACY
                    else Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                    signal.token
                )
                .await()
        } catch (e: Exception) {
            // An error, a missing permission for instance, becomes null, so the phone's own
            // providers are tried next.
            SafeLog.w("WeatherService", "The live position could not be read", e)
            null
        } finally {
            // Without this the underlying fix request keeps running after we stopped
            // listening for it.
            signal.cancel()
        }
    }

    private fun hasFineLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Asks the network provider and then GPS for one fix each, until one is usable. */
    private suspend fun askThePhonesOwnProvider(context: Context): Location? {
        // Without a location manager there is nothing to ask.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            // Each request waits until the provider answers or the surrounding 4 s timeout cancels
            // it, so a slow network provider can use the whole budget before GPS is asked.
            val position = requestOneFix(context, lm, provider)
            if (position != null && isUsablePosition(position)) return position
        }
        return null
    }

    /** One fix from [provider], or null when it cannot be asked for. */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private suspend fun requestOneFix(context: Context, manager: LocationManager, provider: String): Location? =
        suspendCancellableCoroutine { continuation ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above, getCurrentLocation delivers one location or null. The
                // signal cancels it when the coroutine is cancelled, for example by a timeout.
                val signal = CancellationSignal()
                continuation.invokeOnCancellation { signal.cancel() }
                try {
                    // The callback runs on the main executor; the isActive check keeps a late
                    // answer from resuming a coroutine that was already cancelled or resumed.
                    manager.getCurrentLocation(provider, signal, ContextCompat.getMainExecutor(context)) { location ->
                        if (continuation.isActive) continuation.resume(location)
                    }
                } catch (e: Exception) {
                    SafeLog.w("WeatherService", "The position could not be asked for", e)
                    // An unknown or disabled provider, or a missing permission, ends in null so
                    // the loop moves on to the next provider.
                    if (continuation.isActive) continuation.resume(null)
                }
            } else {
                // Before API 30, a listener for a single update stands in for getCurrentLocation.
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // The listener unregisters itself after the first fix, so it is not kept
                        // registered with the manager.
                        manager.removeUpdates(this)
                        if (continuation.isActive) continuation.resume(location)
                    }
                }
                // On cancellation the listener is removed, so a fix arriving later is not
                // delivered.
                continuation.invokeOnCancellation { manager.removeUpdates(listener) }
                try {
                    // Updates arrive on the main looper, whatever thread this coroutine runs on.
                    manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                } catch (e: Exception) {
                    SafeLog.w("WeatherService", "The position could not be asked for", e)
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        }

    /**
     * The newest recent position the phone's own providers remember, or failing that the
     * fused provider's last location.
     */
    @SuppressLint("MissingPermission")
    internal suspend fun rememberedPosition(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Each provider's read is tried on its own, and failures are skipped. Only fixes no older
        // than two hours and not at (0, 0) are kept, and the newest wins. Example: a network fix
        // 30 minutes old beats a GPS fix 90 minutes old.
        val ownRecent = manager?.let { m ->
            listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                .mapNotNull { p -> try { m.getLastKnownLocation(p) } catch (e: Exception) { SafeLog.w("WeatherService", "The last known position could not be read", e); null } }
                .filter { isRememberablePosition(it) }
                .maxByOrNull { it.time }
        }
        // The fused provider's last location is asked for only when none of the phone's own
        // providers has a recent fix.
        if (ownRecent != null) return ownRecent
        return try {
            // The same two-hour bound applies to the fused provider's answer.
            LocationServices.getFusedLocationProviderClient(context).lastLocation.await()
                ?.takeIf { isRememberablePosition(it) }
        } catch (e: Exception) {
            SafeLog.w("WeatherService", "The last known position could not be read", e)
            null
        }
    }

    /**
     * Whether a reading that was asked for deliberately may be used. Rejects (0, 0), the value
     * a location has when it was never set, and anything older than the freshness bound.
     */
    internal fun isUsablePosition(location: Location): Boolean {
        // Only the exact pair (0, 0) is rejected; a single zero coordinate passes.
        if (location.latitude == 0.0 && location.longitude == 0.0) return false
        // Example: a fix 9 minutes old passes, and one 11 minutes old fails. A timestamp in the
        // future gives a negative age, which passes here.
        return System.currentTimeMillis() - location.time <= MAX_POSITION_AGE_MS
    }

    private fun isRememberablePosition(location: Location): Boolean {
        if (location.latitude == 0.0 && location.longitude == 0.0) return false
        val age = System.currentTimeMillis() - location.time
        // Unlike isUsablePosition, a negative age fails here: only ages from 0 to 7,200,000 ms are
        // accepted.
        return age in 0..MAX_REMEMBERED_POSITION_AGE_MS
    }

    private suspend fun fetchReading(context: Context, latitude: Double, longitude: Double, knownCity: String, knownTimeZoneId: String) {
        // A null answer from the weather source is reported as no connection.
        val source = MetNorwayWeatherSource.fetch(context, latitude, longitude)
        if (source == null) {
            publishUnavailable(MESSAGE_NO_CONNECTION)
            return
        }

        // Names found from the coordinates win over the ones the caller already knew.
        val resolved = resolvePlace(context, latitude, longitude)
        // The geocoder returns empty names when it fails, so the known city and zone act as
        // fallbacks. For a chosen place, a name the geocoder finds replaces the stored one.
        val city = resolved.name.ifBlank { knownCity }
        val timeZoneId = resolved.timeZoneId.ifBlank { knownTimeZoneId }

        // buildReading returns null when the temperature is NaN, which is reported below as no
        // connection too.
        val data = buildReading(source, city, timeZoneId)
        if (data == null) {
            publishUnavailable(MESSAGE_NO_CONNECTION)
            return
        }
        // Published before saving, so the screen updates even when the cache write fails, since
        // that failure is only logged.
        publishReading(data)
        saveCachedWeather(context, data)
    }

    /** Assembles the reading the screens draw, from the source's answer and where it is for. */
    fun buildReading(fetch: MetNorwayWeatherSource.SkyFetch, city: String, timeZoneId: String): WeatherData? {
        val sky = fetch.answer
        // A NaN temperature means the answer has no usable reading, and nothing is built from it.
        if (sky.temperatureC.isNaN()) return null

        // A blank zone falls back to the device's default zone, so day and night are then judged
        // by the phone's clock.
        val zone = timeZoneId.ifBlank { TimeZone.getDefault().id }
        // The symbol says day or night when it can; the clock decides otherwise.
        val isDay = MetNorwayWeatherSource.isDayForSymbol(sky.symbolCode)
            ?: MetNorwayWeatherSource.isDaylight(sky.hourUtcMillis, zone)

        // The source's symbol code is turned into the numeric code that getWeatherDescription and
        // getWeatherIconEmoji switch on.
        val code = MetNorwayWeatherSource.weatherCodeForSymbol(sky.symbolCode)
        // The day maximum and night minimum are worked out in the chosen zone, so day and night
        // follow the local clock there.
        val range = MetNorwayWeatherSource.dayAndNightRange(sky, zone)

        // roundToInt rounds halves up, so 12.5 becomes 13 and -12.5 becomes -12. lastUpdated is
        // the source's fetch time, from which ageHint and publishSearching measure age; isLive
        // follows whether the source confirmed the answer.
        return WeatherData(
            currentTempC  = sky.temperatureC.roundToInt(),
            dayTempC      = range.dayMaxC,
            nightTempC    = range.nightMinC,
            condition     = getWeatherDescription(code, isDay),
            weatherCode   = code,
            isDay         = isDay,
            city          = city,
            geminiInsight = generateGeminiClimateInsight(city, sky.temperatureC.roundToInt(), getWeatherDescription(code, isDay), isDay),
            lastUpdated   = sky.fetchedAtMillis,
            timeZoneId    = zone,
            isLive        = fetch.confirmedBySource,
        )
    }

    private data class Place(val name: String, val timeZoneId: String)

    /**
     * Points within the memo's 0.001 degree reuse the stored place without asking the geocoder. An
     * empty result from a failed lookup is memoised as well, for nearby points.
     */
    private fun resolvePlace(context: Context, latitude: Double, longitude: Double): Place {
        placeMemo?.takeIf { it.matches(latitude, longitude) }?.let { return it.place }
        val place = askThePhoneForThePlace(context, latitude, longitude)
        placeMemo = PlaceMemo(latitude, longitude, place)
        return place
    }

    /** Solar time by longitude, four minutes of time per degree, as a GMT offset zone. */
    private fun zoneForLongitude(longitude: Double): String {
        // Example: longitude 77.6 × 4 = 310.4, which rounds to 310 minutes and gives GMT+05:10.
        // Longitude -73.9 gives -295.6, then -296, then GMT-04:56. The offset never passes 12
        // hours.
        val totalMinutes = (longitude * 4).roundToInt()
        val sign = if (totalMinutes < 0) "-" else "+"
        val magnitude = abs(totalMinutes)
        val hours = magnitude / 60
        val minutes = magnitude % 60
        val offset = "GMT${sign}${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}"
        // This is a solar offset, not the political zone, so it never shifts for daylight saving.
        return TimeZone.getTimeZone(offset).id
    }

    /**
     * A place name for the coordinates from the phone's geocoder, with a zone from the
     * longitude; empty names when the geocoder fails.
     */
    @Suppress("DEPRECATION")
    private fun askThePhoneForThePlace(context: Context, latitude: Double, longitude: Double): Place {
        return try {
            // Asks for one result and takes the first non-blank of locality, sub-admin area and
            // admin area; if none is set the name is empty.
            val locality = Geocoder(context, Locale.getDefault())
                .getFromLocation(latitude, longitude, 1)
                ?.firstOrNull()
                ?.let { place ->
                    place.locality?.takeIf { it.isNotBlank() }
                        ?: place.subAdminArea?.takeIf { it.isNotBlank() }
                        ?: place.adminArea?.takeIf { it.isNotBlank() }
                }
                .orEmpty()

            // The zone comes from the longitude even when no name was found.
            Place(locality, zoneForLongitude(longitude))
        } catch (e: Exception) {
            SafeLog.w("WeatherService", "The place name could not be read", e)
            // Both fields empty; fetchReading then falls back to the names it was given.
            Place("", "")
        }
    }

    /** The place a typed name stands for, found with the phone's geocoder, or null. */
    internal fun askThePhoneForAPlace(context: Context, name: String): NamedPlace? {
        // A blank name returns null without asking the geocoder.
        if (name.isBlank()) return null
        return try {
            @Suppress("DEPRECATION")
            val place = Geocoder(context, Locale.getDefault())
                .getFromLocationName(name, PLACE_LOOKUP_RESULT_LIMIT)
                ?.firstOrNull { it.hasLatitude() && it.hasLongitude() }
                ?: return null
            // The typed text becomes the name when the result has no locality, and the zone comes
            // from the result's longitude.
            NamedPlace(
                latitude = place.latitude,
                longitude = place.longitude,
                name = place.locality?.takeIf { it.isNotBlank() } ?: name,
                timeZoneId = zoneForLongitude(place.longitude),
            )
        } catch (e: Exception) {
            SafeLog.w("WeatherService", "The place that was typed could not be found", e)
            null
        }
    }

    /**
     * isLive is not saved, because parseWeatherJson always reads it back as false.
     */
    private fun saveCachedWeather(context: Context, data: WeatherData) {
        try {
            val json = JSONObject().apply {
                put("currentTempC", data.currentTempC)
                put("dayTempC", data.dayTempC)
                put("nightTempC", data.nightTempC)
                put("condition", data.condition)
                put("weatherCode", data.weatherCode)
                put("isDay", data.isDay)
                put("city", data.city)
                put("geminiInsight", data.geminiInsight)
                put("lastUpdated", data.lastUpdated)
                put("timeZoneId", data.timeZoneId)
            }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CACHED_JSON, json.toString())
                .apply()
        } catch (e: Exception) {
            // A failed save is only logged, and the reading already published stays.
            SafeLog.w("WeatherService", "The reading could not be kept", e)
        }
    }

    private fun loadCachedWeather(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val cachedJson = prefs.getString(KEY_CACHED_JSON, null)
            // A missing key or unparsable JSON gives null, and then nothing is published, so the
            // flows keep their empty start values.
            val cached = cachedJson?.let { parseWeatherJson(it) }
            if (cached != null) publishReading(cached)
        } catch (e: Exception) {
            _weatherState.value = null
            SafeLog.e("WeatherService", "The reading the phone kept could not be read", e)
        }
    }

    private fun parseWeatherJson(jsonStr: String): WeatherData? {
        return try {
            val json = JSONObject(jsonStr)
            // currentTempC is the one required field; a missing day or night temperature defaults
            // to the current one.
            if (json.has("currentTempC")) {
                val current = json.optInt("currentTempC")
                WeatherData(
                    currentTempC  = current,
                    dayTempC      = json.optInt("dayTempC", current),
                    nightTempC    = json.optInt("nightTempC", current),
                    condition     = json.optString("condition", "Current conditions"),
                    weatherCode   = json.optInt("weatherCode", 0),
                    isDay         = json.optBoolean("isDay", true),
                    city          = json.optString("city", ""),
                    geminiInsight = json.optString("geminiInsight", ""),
                    lastUpdated   = json.optLong("lastUpdated", 0L),
                    timeZoneId    = json.optString("timeZoneId", ""),
                    // A saved reading is never live.
                    isLive        = false,
                )
            } else null
        } catch (e: Exception) {
            // Any parse error counts as having no cached reading.
            null
        }
    }

    /** What to say while a reading is being looked for. A fresh reading on screen is left standing. */
    private fun publishSearching(message: String) {
        val current = _weatherState.value
        // Example: a reading updated 10 minutes ago gives 600,000 ≤ 900,000, so nothing changes;
        // at 20 minutes the message is set while the old reading stays in the state.
        if (current != null && System.currentTimeMillis() - current.lastUpdated <= FRESH_WINDOW_MS) return
        publishMessage(message, shortFor(message))
    }

    /** No reading can be had: keep any reading already on screen, otherwise say why. */
    private fun publishUnavailable(message: String) {
        // A reading already on screen stays and both messages are cleared, so a failed refresh
        // never blanks a shown reading.
        _weatherState.value?.let {
            publishMessage("", "")
            return
        }
        _weatherState.value = null
        publishMessage(message, shortFor(message))
    }

    private fun publishMessage(message: String, shortMessage: String) {
        _weatherMessage.value = message
        _weatherShortMessage.value = shortMessage
    }

    /**
     * Public, so other code can set or clear the reading; null brings back the finding-place
     * messages, and a reading clears them.
     */
    fun publishReading(data: WeatherData?) {
        _weatherState.value = data
        if (data == null) {
            publishMessage(MESSAGE_FINDING_PLACE, shortFor(MESSAGE_FINDING_PLACE))
        } else {
            publishMessage("", "")
        }
    }

    /** The short form paired with a full [message]. */
    private fun shortFor(message: String): String = when (message) {
        // Any message not listed here falls back to the finding-place short form.
        MESSAGE_FINDING_PLACE -> SHORT_FINDING_PLACE
        MESSAGE_NEEDS_LOCATION -> SHORT_NEEDS_LOCATION
        MESSAGE_LOCATION_OFF -> SHORT_LOCATION_OFF
        MESSAGE_CANNOT_FIND_PLACE -> SHORT_CANNOT_FIND_PLACE
        MESSAGE_NO_CONNECTION -> SHORT_NO_CONNECTION
        else -> SHORT_FINDING_PLACE
    }

    /** How old a reading is, in words; empty for a live reading. */
    fun ageHint(data: WeatherData, nowMillis: Long = System.currentTimeMillis()): String {
        // A live reading gets no age line; only saved or unconfirmed readings show one.
        if (data.isLive) return ""
        // Clamp to zero rather than print a negative age.
        val minutes = ((nowMillis - data.lastUpdated).coerceAtLeast(0L)) / 60_000L
        // Integer division floors. Example: 95 minutes gives 1 hour, "Last reading 1 hour ago",
        // and 150 minutes gives 2 hours.
        return when {
            minutes < 1 -> "Last reading just now"
            minutes < 60 -> "Last reading ${minutes} minutes ago"
            else -> {
                val hours = minutes / 60
                if (hours == 1L) "Last reading 1 hour ago" else "Last reading ${hours} hours ago"
            }
        }
    }

    /** The short form of [ageHint]; empty for a live reading. */
    fun shortAgeHint(data: WeatherData, nowMillis: Long = System.currentTimeMillis()): String {
        if (data.isLive) return ""
        // Same clamping and thresholds as ageHint, in fewer words.
        val minutes = (nowMillis - data.lastUpdated).coerceAtLeast(0L) / 60_000L
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> "${minutes} min ago"
            else -> {
                val hours = minutes / 60
                if (hours == 1L) "1 hour ago" else "${hours} hours ago"
            }
        }
    }

    /**
     * The cases are checked in order and the first match wins, with case ignored in the condition
     * text. "Thunder and rain" gets the storm line, and "Snow showers" gets the rain line because
     * "Shower" is tested before "Snow". Temperature counts only when no condition word matches:
     * "Clear and sunny" at 35 is hot, and at 15 by day it falls to the last line.
     */
    fun generateGeminiClimateInsight(city: String, tempC: Int, condition: String, isDay: Boolean): String {
        val cityLabel = if (city.isBlank()) "your area" else city
        return when {
            condition.contains("Thunder", true) -> "Thunderstorms in $cityLabel - best to stay indoors for a while."
            condition.contains("Rain", true) || condition.contains("Shower", true) || condition.contains("Drizzle", true) -> "Rain in $cityLabel - keep an umbrella close by."
            condition.contains("Sleet", true) || condition.contains("Snow", true) -> "Snow in $cityLabel - the roads will be slippery."
            condition.contains("Cloud", true) || condition.contains("Overcast", true) -> "Soft cloud over $cityLabel - an easy day for calls."
            tempC >= 34 -> "It is hot in $cityLabel at ${tempC}° - look for some shade."
            tempC in 22..33 -> "Pleasant weather in $cityLabel at ${tempC}°."
            !isDay -> "A calm night in $cityLabel at ${tempC}°."
            else -> "$condition in $cityLabel at ${tempC}°."
        }
    }

    /** Plain-English description of a WMO weather code. */
    fun getWeatherDescription(code: Int, isDay: Boolean): String = when(code) {
        // Only codes 0 and 1 read differently by night. Unlisted codes give "Current conditions",
        // which the insight's last case repeats as it stands.
        0 -> if (isDay) "Clear and sunny" else "Clear night"
        1 -> if (isDay) "Mostly clear" else "Fair night"
        2 -> "Partly cloudy"
        3 -> "Overcast"

        45, 48 -> "Foggy"
        51, 53, 55 -> "Light drizzle"
        61 -> "Rain likely"
        63 -> "Rain"
        65 -> "Heavy rain"
        66, 67 -> "Sleet"

        71 -> "Snow likely"
        73 -> "Snow"
        75 -> "Heavy snow"
        85, 86 -> "Snow showers"

        80 -> "Showers likely"
        81 -> "Showers"
        82 -> "Heavy showers"

        95 -> "Thunderstorm"
        96 -> "Thunder and rain"
        99 -> "Thunder and snow"

        else -> "Current conditions"
    }

    /**
     * Codes not listed fall back to the clear-sky emoji for day or night.
     */
    fun getWeatherIconEmoji(code: Int, isDay: Boolean): String = when(code) {
        0 -> if (isDay) "☀️" else "🌙"
        1 -> if (isDay) "🌤️" else "🌑"
        2 -> if (isDay) "⛅" else "☁️"
        3 -> "☁️"
        45, 48 -> "🌫️"
        51, 53, 55 -> "🌦️"
        61, 63, 65 -> "🌧️"
        66, 67 -> "🌨️"
        71, 73, 75 -> "❄️"
        85, 86 -> "🌨️"
        80, 81, 82 -> "🌧️"
        95 -> "⚡"
        96, 99 -> "⛈️"
        else -> if (isDay) "☀️" else "🌙"
    }

    /**
     * The most results askThePhoneForAPlace asks the geocoder for; the first one with coordinates
     * is used.
     */
    private const val PLACE_LOOKUP_RESULT_LIMIT = 5
}
