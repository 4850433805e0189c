/*
 * Draws a footer bar with a weather pill and a world-clock pill, or hands the same data to the
 * Tron variant when that skin is active. The main composable owns all the shared state: dialog and
 * sheet flags, the chosen cities, the current city index and a one-second clock. Child pills and
 * dialogs change that state through lambdas. Weather work starts and stops with the weather flag.
 * Turning location on can launch a fine-or-coarse permission request, and the result decides
 * whether weather fetching and location tracking begin.
 */
package com.example.ui.components

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.WeatherService
import com.example.util.WorldClockManager
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Minimalist footer bar with a weather pill and a world clock pill.
 *
 * Renders nothing when both the weather and the world clock flags are off.
 *
 * On the Tron skin the bar delegates to [TronWeatherAndClockBar] ([TRON_WEATHER_PLATE_TAG] /
 * [TRON_CLOCK_PLATE_TAG]). Otherwise the pills sit side by side when the panel width (screen width
 * capped at [WeatherClockPanelMaxWidth]) reaches the side-by-side width, and are stacked vertically
 * on narrower screens.
 */

/** Sentinel id for the device's local time. */
private const val LOCAL_TIME_ID = "local_time"
private const val LOCAL_TIME_MARK = "🕐"
/**
 * The ordinary bar never measures wider than this, whatever the screen width, so the side-by-side
 * checks below compare against at most 360dp.
 */
private val WeatherClockPanelMaxWidth = 360.dp
private val OrdinaryBarSideBySideWidth = 352.dp
/**
 * This is larger than the 360dp panel cap, so whenever more than one clock city is listed the
 * ordinary bar always stacks its pills vertically.
 */
private val OrdinaryBarSideBySideStepperWidth = 444.dp
private val TronReadoutCut = 10.dp
private val TronTouchTarget = 48.dp
private val TronWeatherGlyphSlot = 20.dp
private val TronWeatherTempSlot = 28.dp
private val TronClockTimeSlot = 54.dp
private val TronClockMarkSlot = 18.dp
private val TronCitySlotMin = 44.dp
private val TronBarSideBySideWidth = 352.dp
private val TronBarSideBySideStepperWidth = 444.dp

const val TRON_WEATHER_PLATE_TAG = "tron_weather_plate"
const val TRON_CLOCK_PLATE_TAG = "tron_clock_plate"

/**
 * Every dialog flag is remembered here rather than in the pills, so a pill opens a dialog by
 * setting a shared flag and the dialog is drawn at this level.
 */
@Composable
fun MinimalistWeatherAndClockBar(
    weatherEnabled: Boolean,
    worldClockEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The return comes before any state or effect is created, so with both flags off no clock
    // tick, refresh or radar runs. Any remembered state, such as the city index, starts fresh when
    // a flag turns back on.
    if (!weatherEnabled && !worldClockEnabled) return
    val context = LocalContext.current
    val weatherState = WeatherService.weatherState.collectAsState()
    val weatherMessage = WeatherService.weatherShortMessage.collectAsState()
    val weatherSheetOpen = remember { mutableStateOf(false) }
    val worldClockSheetOpen = remember { mutableStateOf(false) }
    val locationOffOpen = remember { mutableStateOf(false) }
    // Tracks whether a location permission request was started in this session.
    val permissionRequestedOnThisSession = remember { mutableStateOf(false) }
    val selectedCities = remember { mutableStateOf<List<WorldClockManager.WorldClockCity>>(emptyList()) }
    // Rewritten by the tick loop below, so each write recomposes whatever reads the clock label.
    val now = remember { mutableStateOf(Date()) }
    val scope = rememberCoroutineScope()
    // Remembered so that the instance opened in the effect below is the same one closed on
    // dispose.
    val radar = remember { SurfaceMeter() }

    // Start weather only when the weather flag is on.
    LaunchedEffect(weatherEnabled) { if (weatherEnabled) WeatherService.init(context) }
    // Keyed on the flag, so a change from true to false disposes the old effect. Its onDispose
    // still sees the captured true value and stops the auto refresh.
    DisposableEffect(weatherEnabled) {
        if (weatherEnabled) WeatherService.startAutoRefresh(context)
        onDispose { if (weatherEnabled) WeatherService.stopAutoRefresh() }
    }
    // Open / close the radar surface only while weather is enabled.
    DisposableEffect(weatherEnabled) {
        if (weatherEnabled) {
            radar.open(context, "LOCATION_WEATHER_RADAR", "Weather and location radar")
        }
        onDispose { if (weatherEnabled) radar.close(context) }
    }

    // The stored cities load again each time the world clock flag turns on, replacing any
    // in-memory list.
    LaunchedEffect(worldClockEnabled) {
        if (worldClockEnabled) selectedCities.value = WorldClockManager.loadSelectedCities(context)
    }

    // Local-time tick, once a second — drives the clock label.
    LaunchedEffect(Unit) {
        // The loop ends only when the composable leaves composition and its coroutine is cancelled
        // at the delay. It also ticks when only weather is enabled.
        while (true) {
            now.value = Date()
            delay(1000L)
        }
    }

    // Location-permission launcher: on grant start weather; on deny start no location work and
    // remember that the request was made.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // A grant of either the fine or the coarse permission counts.
        if (granted) {
            // The flag is cleared first. Then weather is initialised, fetched once and set to
            // refresh on a schedule, and foreground and background location tracking start.
            permissionRequestedOnThisSession.value = false
            WeatherService.init(context)
            WeatherService.fetchNow()
            WeatherService.startAutoRefresh(context)
            LocationService.startLocationTracking()
            LocationService.startBackgroundTracking()
        } else {
            // Denied: no tracking and no fetch.
            permissionRequestedOnThisSession.value = true
        }
    }

    // Turning on asks the weather service what is needed. Any announcement in the result is passed
    // to the voice service from a coroutine, and a NeedsPermission result launches the permission
    // request. Turning off notifies the service and opens the location-off dialog.
    val onLocationToggle: (Boolean) -> Unit = { on ->
        if (on) {
            val result = WeatherService.onWeatherToggledOn(context)
            scope.launch { result?.avatarAnnouncement?.let { VoiceService.getInstance(context).cycleAnnouncement(it) } }
            if (result is WeatherToggleResult.NeedsPermission) {
                permissionRequestedOnThisSession.value = true
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        } else {
            WeatherService.onWeatherToggledOff()
            locationOffOpen.value = true
        }
    }

    if (locationOffOpen.value) {
        // Choosing enable here runs the toggle's on path again, which may launch the permission
        // request. Dismissing only publishes that location is off.
        LocationOffDialog(
            onEnable = {
                locationOffOpen.value = false
                permissionRequestedOnThisSession.value = true
                onLocationToggle(true)
            },
            onDismiss = {
                locationOffOpen.value = false
                WeatherService.publishLocationIsOff()
            },
        )
    }

    // Shared location modal opened from the weather pill.
    if (weatherSheetOpen.value) {
        // The rationale path does not request permission directly. It closes this modal and opens
        // the location-off dialog, whose enable action runs the toggle.
        WeatherLocationModal(
            onDismiss = { weatherSheetOpen.value = false },
            onEnable = {
                WeatherService.init(context)
                weatherSheetOpen.value = false
            },
            onEnableFromRationale = {
                permissionRequestedOnThisSession.value = true
                weatherSheetOpen.value = false
                locationOffOpen.value = true
            },
        )
    }

    // Picked cities are saved and mirrored in memory.
    if (worldClockSheetOpen.value) {
        // Each change is saved first and then copied into memory, which also invalidates the
        // clock-city list keyed on it.
        WorldClockCityChooserDialog(
            selectedCities = selectedCities.value,
            onDismiss = { worldClockSheetOpen.value = false },
            onCitiesChanged = { chosen ->
                WorldClockManager.saveSelectedCities(context, chosen)
                selectedCities.value = chosen
            },
        )
    }

    val weatherData = weatherState.value
    // Fall back to the local GPS city (using the weather zone when known) so the city list is never empty.
    val clockCities = remember(selectedCities.value, weatherData) {
        // Example: with no saved cities and a weather zone that is blank or null, the fallback
        // city keeps its own zone. With a non-blank weather zone, that zone replaces it.
        selectedCities.value.ifEmpty {
            val fallback = WorldClockManager.getLocalGpsClockCity(context)
            listOf(fallback.copy(timeZoneId = weatherData?.timeZoneId?.takeIf { zoneId -> zoneId.isNotBlank() } ?: fallback.timeZoneId))
        }
    }
    // One index is shared by the Tron stepper and the ordinary clock pill, and it is not keyed on
    // the city list.
    val cityIndex = remember { mutableIntStateOf(0) }

    val tron = WhoCallerThemeStyle.isTron()
    if (tron) {
        TronWeatherAndClockBar(
            weatherEnabled = weatherEnabled,
            worldClockEnabled = worldClockEnabled,
            weather = weatherState.value,
            weatherMessage = weatherMessage.value,
            cities = clockCities,
            cityIndex = cityIndex.intValue,
            now = now.value,
            onWeatherPillTap = { weatherSheetOpen.value = true },
            onOpenWorldClockPicker = { worldClockSheetOpen.value = true },
            onOpenLocationOffDialog = { onLocationToggle(false) },
            onPrevCity = {
                if (clockCities.isNotEmpty()) {
                    // Adding the size before the modulo keeps the result non-negative. With 3
                    // cities and index 0, the result is (0 − 1 + 3) % 3 = 2, which wraps to the
                    // last city.
                    cityIndex.intValue = (cityIndex.intValue - 1 + clockCities.size) % clockCities.size
                }
            },
            onNextCity = {
                if (clockCities.isNotEmpty()) {
                    // With 3 cities and index 2, the result is (2 + 1) % 3 = 0, which wraps back
                    // to the first city.
                    cityIndex.intValue = (cityIndex.intValue + 1) % clockCities.size
                }
            },
            modifier = modifier,
        )
        // Returning here keeps the ordinary layout below from also being drawn on the Tron skin.
        return
    }

    // Ordinary skin: compact bar with the weather pill and the clock pill.
    Box(modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp)) {
        // A list of more than one city needs the wider threshold, because the clock pill then
        // shows a stepper.
        val sideBySideWidth = if (clockCities.size > 1) OrdinaryBarSideBySideStepperWidth else OrdinaryBarSideBySideWidth
        val panelWidth = LocalConfiguration.current.screenWidthDp.dp
            .coerceAtMost(WeatherClockPanelMaxWidth)
        // Example: on a 400dp screen the panel is capped at 360dp. One city passes because 360 ≥
        // 352, so the pills sit in a row. Two cities fail because 360 < 444, so the pills stack. A
        // 340dp screen always stacks.
        val horizontal = panelWidth >= sideBySideWidth
        if (horizontal) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Equal weights split the row evenly between the two pills.
                WeatherPill(
                    weatherEnabled,
                    weatherState,
                    weatherMessage,
                    weatherSheetOpen,
                    onLocationToggle,
                    Modifier.weight(1f),
                )
                ClockPill(
                    worldClockEnabled,
                    clockCities,
                    cityIndex,
                    now,
                    worldClockSheetOpen,
                    Modifier.weight(1f),
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                WeatherPill(
                    weatherEnabled,
                    weatherState,
                    weatherMessage,
                    weatherSheetOpen,
                    onLocationToggle,
                    Modifier.fillMaxWidth(),
                )
                // In the stacked layout each pill takes the full width instead of a weighted
                // share.
                ClockPill(worldClockEnabled, clockCities, cityIndex, now, worldClockSheetOpen, Modifier.fillMaxWidth())
            }
        }
    }
}

/** Semantics key exposing the Tron plate rail energy color. */
private val TronPlateRailEnergy = SemanticsPropertyKey<Color>("TronPlateRailEnergy")
