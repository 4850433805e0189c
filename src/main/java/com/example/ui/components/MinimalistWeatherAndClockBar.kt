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
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.util.HeaderCountryReading
import com.example.util.WeatherData
import com.example.util.WeatherService
import com.example.util.WeatherToggleResult
import com.example.util.WorldClockManager
import com.example.util.headerCountryReadings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
        onDispose { if (weatherEnabled) radar.close(context, "LOCATION_WEATHER_RADAR") }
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
            // refresh on a schedule; each refresh takes its own location fix.
            permissionRequestedOnThisSession.value = false
            WeatherService.init(context)
            WeatherService.fetchNow()
            WeatherService.startAutoRefresh(context)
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
            showWeather = weatherEnabled,
            showClock = worldClockEnabled,
            weather = weatherState.value,
            fallbackLocation = weatherMessage.value,
            worldClocks = clockCities,
            clockIndex = cityIndex.intValue,
            now = now.value,
            onWeatherClick = { weatherSheetOpen.value = true },
            onClockClick = { worldClockSheetOpen.value = true },
            onWeatherLongClick = { onLocationToggle(false) },
            onClockBackClick = {
                if (clockCities.isNotEmpty()) {
                    // Adding the size before the modulo keeps the result non-negative. With 3
                    // cities and index 0, the result is (0 − 1 + 3) % 3 = 2, which wraps to the
                    // last city.
                    cityIndex.intValue = (cityIndex.intValue - 1 + clockCities.size) % clockCities.size
                }
            },
            onClockSecondaryClick = {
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


/*
 * Renders the text of a weather pill as a stateless composable: one fixed-height row holding the
 * leading string, a bold value and a secondary label, with an optional one-line note below it. All
 * input is plain strings, and the colors come from MaterialTheme.
 */
// Weather pill content: a leading label, a bold value, a weighted caption and
// an optional note, laid out inside a column and a row.

@Composable
internal fun WeatherPillContent(
    leading: String,
    value: String,
    label: String,
    note: String
) {
    // The 48.dp end padding keeps every line short of the column's right edge, so long text is cut
    // with an ellipsis before it reaches that space.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 48.dp, bottom = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The row height is fixed at 34.dp whatever the font size, and its children are centered
        // vertically within it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The leading text uses a fixed 13.sp instead of fluid sizing, and sits 4.dp before
            // the value.
            Text(
                text = leading,
                fontSize = 13.sp,
                modifier = Modifier.padding(end = 4.dp)
            )
            Text(
                text = value,
                fontSize = fluid(12.5.sp),
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(4.dp))
            // weight(1f, fill = false) limits the label to the width left after the leading text,
            // value and spacer. A short label keeps its natural width, and a long one is cut to
            // one line with an ellipsis.
            Text(
                text = label,
                fontSize = fluid(11.sp),
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )
        }
        // isNotBlank skips the note when it is empty or only whitespace, so the column then shows
        // just the row.
        if (note.isNotBlank()) {
            Text(
                text = note,
                fontSize = fluid(10.5.sp),
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}


/*
 * Draws a world-clock pill that shows one city's flag, shortened name and local time, chosen from
 * a caller-owned list by a caller-owned index. All state comes in as Compose state holders: the
 * index, the current timestamp and the picker-visibility flag are read here and written back by
 * clicks, so the caller decides when time ticks and what the picker does. The formatter is cached
 * per timezone id, so a new timestamp only reformats the text.
 */
/*
 * Shows the selected city's local time in a rounded pill. Tapping the pill opens the
 * timezone picker; with more than one city, arrows on both sides cycle through them.
 */
@Composable
private fun ClockPill(
    isEnabled: Boolean,
    worldClocks: List<WorldClockManager.WorldClockCity>,
    selectedClockIndexState: MutableIntState,
    currentTimestamp: MutableState<Date>,
    showTimezonePicker: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // When disabled nothing is emitted at all, so the pill takes no layout space.
    if (isEnabled) {
        val clockSize = worldClocks.size
        val currentClockIndex = selectedClockIndexState.intValue
        // Wraps any stored index, even a negative one, into range; with 3 clocks, -1 gives ((-1 %
        // 3) + 3) % 3 = 2 and 7 gives 1.
        val safeIndex = if (clockSize > 0) ((currentClockIndex % clockSize) + clockSize) % clockSize else 0
        val selectedCity = worldClocks.getOrNull(safeIndex) ?: worldClocks.first()
        
        // Caps the name at nine characters, so "Los Angeles" becomes "Los Angel" before the
        // ellipsis rule below applies.
        val truncatedName = selectedCity.name.take(9)
        val zId = selectedCity.timeZoneId
        // Keyed on the zone id, the formatter is built once per city and reused across
        // recompositions; switching cities builds a new one.
        val sdf = remember(zId) {
            val tz = try {
                TimeZone.getTimeZone(zId)
            } catch (e: Exception) {
                // If looking up the zone throws, the time is shown in the device's default zone.
                TimeZone.getDefault()
            }
            SimpleDateFormat("hh:mm a", Locale.getDefault()).apply {
                timeZone = tz
            }
        }
        // Reading the timestamp state here means any caller update to it recomposes and reformats
        // the displayed time.
        val clockDisplay = sdf.format(currentTimestamp.value)

        val isMultipleClocks = clockSize > 1
        // Taps anywhere on the pill open the picker, except where the arrow buttons drawn later on
        // top take the tap first.
        Box(
            modifier = modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { showTimezonePicker.value = true }
        ) {
            // The Surface is 34dp tall and centred inside a box at least 48dp tall, which leaves
            // room for the taller arrow buttons.
            val pillShape = RoundedCornerShape(10.dp)
            Surface(
                shape = pillShape,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp)
                    .align(Alignment.Center)
                    .clip(pillShape)
            ) {
                // The 48dp side padding with several clocks matches the width of each overlaid
                // arrow button, so the text never sits under an arrow.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = if (isMultipleClocks) 48.dp else 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With one clock, SpaceBetween puts this icon at the left edge, the Schedule
                    // icon at the right, and the weighted text row between them.
                    if (!isMultipleClocks) {
                        TronIcon(Icons.Default.Public, "World Clock", modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.primary, size = 13.dp)
                    }
                    
                    // Weight 1f lets this row take all leftover width, so the name and time stay
                    // centred between the side icons or arrows.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight with fill = false lets only the name shrink and ellipsize
                        // when space runs short, while the time keeps its full width.
                        Text(
                            text = "${selectedCity.flagEmoji} $truncatedName",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp.fluid(),
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = clockDisplay,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 11.5.sp.fluid(),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    if (!isMultipleClocks) {
                        TronIcon(Icons.Default.Schedule, "Manage Timezones", modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f), size = 13.dp)
                    }
                }
            }

            // Superimposed navigation arrows
            if (isMultipleClocks) {
                // Steps back with wraparound; with 3 clocks, index 0 becomes (0 - 1 + 3) % 3 = 2.
                IconButton(
                    onClick = {
                        val currentIndex = selectedClockIndexState.intValue
                        val nextIndex = (currentIndex - 1 + worldClocks.size) % worldClocks.size
                        selectedClockIndexState.intValue = nextIndex
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.CenterStart)
                ) {
                    Icon(Icons.Default.ChevronLeft, contentDescription = null)
                }
                // Steps forward with wraparound; with 3 clocks, index 2 becomes (2 + 1) % 3 = 0.
                IconButton(
                    onClick = {
                        val currentIndex = selectedClockIndexState.intValue
                        val nextIndex = (currentIndex + 1) % worldClocks.size
                        selectedClockIndexState.intValue = nextIndex
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.CenterEnd)
                ) {
                    Icon(Icons.Default.ChevronRight, contentDescription = null)
                }
            }
        }
    }
}


/*
 * Builds a compact, horizontally scrolling header row with an optional weather chip followed by
 * one or more clock chips, each of which calls onOpenPanel when tapped. The top-level helpers
 * decide which time readings appear: world-clock city readings when that feature is on, otherwise
 * a single local reading that prefers a shared Tron clock label. The composable collects weather
 * state from WeatherService, pairs start and stop calls with the weatherEnabled key, and loads
 * saved cities. It also replaces a Date every second so the remembered readings recompute on each
 * tick.
 */
/**
 * A semantics key typed to Color, so any value attached under this name must be a Color.
 */

// Reading for the device's default time zone.
fun localTimeReading(now: Date): HeaderCountryReading =
    headerCountryReadings(
        listOf(WorldClockManager.WorldClockCity("local_time", "", "", TimeZone.getDefault().id, "🕐")),
        now,
        false
    ).first()

// Prefer the shared Tron clock label when one is provided.
fun headerLocalTime(shared: TronClockState?, now: Date): HeaderCountryReading {
    // When a shared clock exists, its label is used as is and now is ignored, so every chip shows
    // the same text as that clock.
    if (shared != null) {
        return HeaderCountryReading("local_time", "🕐", shared.timeLabel)
    }
    // Without a shared clock, the local time is formatted from now in the device's default zone.
    return localTimeReading(now)
}

/**
 * Picks the readings for the clock chips; within this file countryReadings is never empty, because
 * selectedCities falls back to one local city.
 */
fun headerTimeReadings(
    worldClockEnabled: Boolean,
    countryReadings: List<HeaderCountryReading>,
    localTime: HeaderCountryReading
): List<HeaderCountryReading> {
    if (worldClockEnabled) {
        return countryReadings
    }
    // With the world clock off, exactly one chip is shown, even when countryReadings has several
    // entries.
    return listOf(localTime)
}

@Composable
fun MinimalistWeatherAndClockSummary(
    weatherEnabled: Boolean,
    worldClockEnabled: Boolean,
    onOpenPanel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only mount the clock ticker, weather, and time-zone surfaces for the features
    // that are enabled.
    if (!weatherEnabled && !worldClockEnabled) return

    val context = LocalContext.current
    // A null weatherData means no reading has arrived yet, and the chip then falls back to the
    // message text.
    val weatherData by WeatherService.weatherState.collectAsState()
    val weatherMsg by WeatherService.weatherShortMessage.collectAsState()

    // World clock cities list bound to app preferences
    var worldClockCities by remember { mutableStateOf<List<WorldClockManager.WorldClockCity>>(emptyList()) }
    // Acts as the tick source: each new Date changes state and invalidates the remembered readings
    // that are keyed on it.
    var currentDate by remember { mutableStateOf(Date()) }

    // Initialize weather updates
    LaunchedEffect(weatherEnabled) {
        // Keyed on the flag, so init runs again each time weather is switched back on.
        if (weatherEnabled) WeatherService.init(context)
    }
    DisposableEffect(weatherEnabled) {
        if (weatherEnabled) WeatherService.startAutoRefresh(context)
        // The dispose block reads the captured flag, so stopAutoRefresh runs only when this effect
        // instance actually started refreshing.
        onDispose { if (weatherEnabled) WeatherService.stopAutoRefresh() }
    }

    // Request weather/location access while weather UI is visible.
    val surfaceMeter = remember { SurfaceMeter() }
    // Uses the same pairing as auto-refresh, and the remembered instance ensures close acts on the
    // meter that was opened.
    DisposableEffect(weatherEnabled) {
        if (weatherEnabled) surfaceMeter.open(context, "LOCATION_WEATHER_RADAR", "Weather and location radar")
        onDispose { if (weatherEnabled) surfaceMeter.close(context, "LOCATION_WEATHER_RADAR") }
    }
    LaunchedEffect(worldClockEnabled) {
        if (worldClockEnabled) {
            // Cities load only when the feature turns on; turning it off leaves the last loaded
            // list in state.
            worldClockCities = WorldClockManager.loadSelectedCities(context)
        }
    }

    // Real time clock update loop (every 1 second)
    LaunchedEffect(Unit) {
        // Runs for as long as the composable is in composition and is cancelled with it, so no
        // explicit stop is needed.
        while (true) {
            currentDate = Date()
            kotlinx.coroutines.delay(1000)
        }
    }

    // Theme colors are chosen once per composition and shared by both chip kinds.
    val isTron = com.example.ui.theme.WhoCallerThemeStyle.isTron()
    val textPrimaryColor = if (isTron) TronText else MaterialTheme.colorScheme.onSurface
    val textSecondaryColor = if (isTron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant

    // Clock entries: saved cities, or the local GPS city when none are saved
    val selectedCities = remember(worldClockCities, weatherData) {
        // Saved cities take priority over the GPS fallback.
        if (worldClockCities.isNotEmpty()) {
            worldClockCities
        } else {
            val localCity = WorldClockManager.getLocalGpsClockCity(context)
            // For example, with no saved cities and weather reporting zone Europe/Paris, the
            // single local city is copied with that zone; a blank or missing zone keeps the city's
            // own zone.
            val deviceTimeZone = weatherData?.timeZoneId?.takeIf { it.isNotBlank() }
            listOf(if (deviceTimeZone != null) localCity.copy(timeZoneId = deviceTimeZone) else localCity)
        }
    }
    // currentDate is a key, so readings are rebuilt on every one-second tick.
    val countryReadings = remember(selectedCities, currentDate) {
        headerCountryReadings(selectedCities, currentDate, false)
    }
    val localClock = LocalTronClock.current
    val localTime = remember(localClock, currentDate) {
        headerLocalTime(localClock, currentDate)
    }
    // Not remembered, because it only returns one of two already-remembered values.
    val timeReadings = headerTimeReadings(worldClockEnabled, countryReadings, localTime)

    // Horizontal row with smooth layout scroll element
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weather reading
        if (weatherEnabled) SummaryReadingChip(onClick = onOpenPanel) {
            // Emoji icon
            val emojiIcon = remember(weatherData?.weatherCode, weatherData?.isDay) {
                // Shows a pin until weather data exists; the emoji is recomputed only when the
                // code or the day flag changes.
                weatherData?.let { WeatherService.getWeatherIconEmoji(it.weatherCode, it.isDay) } ?: "📍"
            }
            Text(
                text = emojiIcon,
                fontSize = 12.sp.fluid(),
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(4.dp))
            // Temp or message
            val displayStr = if (weatherData != null) {
                "${weatherData!!.currentTempC}°"
            } else weatherMsg.ifBlank { "Finding location" }
            // Shows a value like 21° once data exists; before that it shows the service message,
            // or "Finding location" when that message is blank.
            Text(
                text = displayStr,
                color = textPrimaryColor,
                fontSize = 11.5.sp.fluid(),
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 150.dp)
            )
            // City name
            if (weatherData?.city?.isNotBlank() == true) {
                // The city name is added only when it is non-blank, so no empty gap is left.
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = weatherData!!.city,
                    color = textSecondaryColor,
                    fontSize = 11.sp.fluid(),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 120.dp)
                )
            }
        }

        // Clock entries
        timeReadings.forEach { reading ->
            SummaryReadingChip(onClick = onOpenPanel) {
                // Each clock chip shows the reading's flag emoji and then its time, and opens the
                // same panel as the weather chip.
                Text(
                    text = reading.flagEmoji,
                    fontSize = 12.sp.fluid(),
                    maxLines = 1
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The time is kept on one line without wrapping and is not capped in width, unlike
                // the weather text.
                Text(
                    text = reading.time,
                    color = textPrimaryColor,
                    fontSize = 11.5.sp.fluid(),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}


/*
 * Provides two helpers that return the current values of Compose states holding world-clock cities
 * and a date, plus a private composable chip. The chip is a translucent, rounded, clickable
 * surface that lays out its caller's content in a vertically centred row.
 */
/**
 * Returns the state's current list, so a caller reading it during composition recomposes when the
 * list is replaced.
 */
private fun readWorldCities(
    state: MutableState<List<WorldClockManager.WorldClockCity>>,
): List<WorldClockManager.WorldClockCity> {
    return state.value
}

/**
 * Returns the current Date in the same way as the city list, tracking reads made during
 * composition.
 */
private fun readClockDate(
    state: MutableState<Date>,
): Date {
    return state.value
}

// Clickable bordered surface that hosts a row of summary content.
@Composable
private fun SummaryReadingChip(
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // The explicit clip comes before clickable, so the click ripple stays inside the rounded
    // corners.
    Surface(
        modifier = Modifier
            .heightIn(min = AppTokens.Layout.touchMin)
            .clip(RoundedCornerShape(10.dp))
            .clickable { onClick() },
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        border = BorderStroke(
            0.6.dp,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f),
        ),
    ) {
        // The Row repeats the minimum touch height, so vertical centring spans the whole touch
        // target.
        Row(
            modifier = Modifier
                .heightIn(min = AppTokens.Layout.touchMin)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}


/*
 * Builds a bar with a weather readout and a world-clock readout, either of which can be hidden.
 * Display strings come from the optional weather data and the selected clock city, and fallbacks
 * cover missing data. The clock formatter is kept across recompositions for as long as the time
 * zone stays the same. Screen width, capped at a fixed maximum, is compared against a threshold to
 * choose a row or a stacked column, and the threshold depends on whether clock cycling is
 * possible.
 */
/**
 * Caps the width used for the layout decision, so very wide screens are treated as this width.
 */
/**
 * Threshold used when more than one clock exists. Because the width is capped at 360dp, this
 * threshold is never met, so several clocks always give the stacked layout.
 */

/**
 * Lays out the weather and clock readouts side by side when the panel is wide enough,
 * stacked otherwise.
 */
@Composable
private fun TronWeatherAndClockBar(
    showWeather: Boolean,
    showClock: Boolean,
    weather: com.example.util.WeatherData?,
    fallbackLocation: String,
    worldClocks: List<com.example.util.WorldClockManager.WorldClockCity>,
    clockIndex: Int,
    now: Date,
    onWeatherClick: () -> Unit,
    onClockBackClick: () -> Unit,
    onWeatherLongClick: () -> Unit,
    onClockClick: () -> Unit,
    onClockSecondaryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val celsiusTemp = weather?.currentTempC
    // Stays empty when the weather or its temperature is null, so no lone degree sign is shown.
    val tempText = celsiusTemp?.let { "${it}°" } ?: ""
    // Falls back to the caller's location text when the weather or its city is null, and to a
    // placeholder when that text is blank.
    val compactCity = weather?.city?.take(12)
        ?: fallbackLocation.ifBlank { "Finding location" }
    val emoji = weather?.let {
        com.example.util.WeatherService.getWeatherIconEmoji(it.weatherCode, it.isDay)
    } ?: "📍"
    val locationCaption = weather?.let { com.example.util.WeatherService.shortAgeHint(it) }.orEmpty()
    // The age hint, when present, replaces the condition text.
    val conditionText = when {
        weather == null -> ""
        locationCaption.isNotBlank() -> locationCaption
        else -> weather.condition
    }

    // Wraps any index, negative ones included, into range. For example, a clockIndex of -1 with 3
    // clocks gives -1 % 3 = -1, which becomes 2, and an index of 7 gives 1.
    val safeIndex = if (worldClocks.isNotEmpty()) {
        val circularIdx = clockIndex % worldClocks.size
        if (circularIdx < 0) circularIdx + worldClocks.size else circularIdx
    } else 0
    // worldClocks must not be empty. In that case safeIndex is 0, getOrNull returns null and
    // first() throws.
    val activeClock = worldClocks.getOrNull(safeIndex) ?: worldClocks.first()
    val shortCityName = activeClock.name.take(9)
    val flagEmoji = activeClock.flagEmoji
    // The formatter is rebuilt only when the time zone ID changes and is reused on every other
    // recomposition.
    val pattern = androidx.compose.runtime.remember(activeClock.timeZoneId) {
        SimpleDateFormat("hh:mm a", Locale.getDefault()).apply {
            timeZone = try {
                TimeZone.getTimeZone(activeClock.timeZoneId)
            } catch (_: Exception) {
                TimeZone.getDefault()
            }
        }
    }
    // Formatted in 12-hour form with an AM/PM marker, and recomputed whenever a new `now` arrives.
    val formattedCityTime = pattern.format(now)
    // Cycling only makes sense with two or more cities, and this also picks the wider side-by-side
    // threshold.
    val tappableClockCycles = worldClocks.size > 1
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.dp

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // On a 400dp screen the panel is 360dp, which clears the 352dp threshold, while a 340dp
        // screen falls below it and stacks.
        val panelMaxWidth = minOf(screenWidthDp, WeatherClockPanelMaxWidth)
        val barMinWidth = if (tappableClockCycles) TronBarSideBySideStepperWidth else TronBarSideBySideWidth
        val useSideBySide = panelMaxWidth >= barMinWidth

        if (useSideBySide) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (showWeather) {
                    // Weight 1f gives each visible readout an equal share of the row, or the whole
                    // row if it is alone.
                    TronWeatherReadout(
                        glyph = emoji,
                        temperature = tempText,
                        location = compactCity,
                        condition = conditionText,
                        onClick = onWeatherClick,
                        onLocationClick = onWeatherLongClick,
                        modifier = Modifier.weight(1f),
                    )
                }
                if (showClock) {
                    TronClockReadout(
                        cityLabel = "$flagEmoji $shortCityName",
                        timeText = formattedCityTime,
                        showStepControls = tappableClockCycles,
                        onClick = onClockClick,
                        onNext = onClockSecondaryClick,
                        onPrevious = onClockBackClick,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        } else {
            // In the stacked form, each readout fills the full width instead of sharing it.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (showWeather) {
                    TronWeatherReadout(
                        glyph = emoji,
                        temperature = tempText,
                        location = compactCity,
                        condition = conditionText,
                        onClick = onWeatherClick,
                        onLocationClick = onWeatherLongClick,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (showClock) {
                    TronClockReadout(
                        cityLabel = "$flagEmoji $shortCityName",
                        timeText = formattedCityTime,
                        showStepControls = tappableClockCycles,
                        onClick = onClockClick,
                        onNext = onClockSecondaryClick,
                        onPrevious = onClockBackClick,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}


/*
 * Renders a tappable weather readout as a Tron-styled plate. TronWeatherReadout hands its strings
 * and click handlers to TronReadoutPlate. TronReadoutPlate stacks a console-panel backdrop under a
 * content layer clipped to the same cut, and sizes both to the plate. The plate's press styling
 * and its click share one interaction source, and the default ripple is turned off. The location
 * line has its own click handler, separate from the plate's.
 */

/**
 * Shared by the panel backdrop and the content clip, so the two outlines line up.
 */


// Clickable Tron-styled plate: a console panel backdrop with the content clipped to the cut shape.
@Composable
private fun TronReadoutPlate(
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered so that the same source survives recomposition. The press state and clickable
    // both read it, so the press styling follows the real click interactions.
    val interactionSource = remember { MutableInteractionSource() }
    val pressState = rememberTronPressState(interactionSource)
    // Both children use matchParentSize, which does not size the parent. The plate's size
    // therefore comes from the caller's modifier, with a floor of 48dp height.
    Box(
        modifier = modifier
            .heightIn(min = TronTouchTarget)
            .testTag(tag)
            .semantics { this[TronPlateRailEnergy] = TronEnergy }
            .tronEnergyPress(pressState)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick() },
            ),
    ) {
        // Drawn first and unclipped, so it sits behind the content layer.
        Box(
            Modifier
                .matchParentSize()
                .tronConsolePanel(
                    TronSurface.copy(alpha = 0.92f),
                    TronGoldBright,
                    TronEnergy,
                    TronReadoutCut,
                    rail = TronEnergy,
                ),
        )
        Box(Modifier.matchParentSize().clip(TronCutShape(TronReadoutCut))) {
            content()
        }
    }
}

@Composable
private fun TronWeatherReadout(
    temperature: String,
    condition: String,
    location: String,
    glyph: String,
    onClick: () -> Unit,
    onLocationClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TronReadoutPlate(
        onClick = onClick,
        tag = "tron_weather_plate",
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = glyph, color = TronEnergy)
            Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(text = condition, color = TronGoldBright)
                // This inner clickable handles taps on the location text, so those taps call
                // onLocationClick rather than the plate's onClick.
                Text(
                    text = location,
                    color = TronGoldBright.copy(alpha = 0.7f),
                    modifier = Modifier.clickable(onClick = onLocationClick),
                )
            }
            // Placed after the column, so the temperature sits at the row's end.
            Text(text = temperature, color = TronGoldBright)
        }
    }
}


/*
 * Renders a compact weather readout: a glyph, a value, a caption and a location button in one row,
 * with an optional detail line beneath it. The plate records its own width in state after padding
 * and uses it to size the caption slot. The glyph and value slots, the gaps and the button budget
 * are fixed. On first composition the width is still zero, so the caption starts at its minimum
 * slot and widens once the measured size triggers recomposition.
 */
/**
 * Width reserved for the location button when the caption slot is computed. The button itself is
 * drawn with size 14.dp.
 */
/**
 * Floor for the caption slot. On narrow plates the caption keeps this width even when the
 * arithmetic gives less.
 */

// Readout plate content: a weather glyph, a value, a caption, a location button
// and an optional detail line, laid out in a box that tracks its own width.
@Composable
private fun TronWeatherReadoutPlate(
    value: String,
    caption: String,
    detail: String,
    onLocationClick: () -> Unit,
    glyph: String,
) {
    val density = LocalDensity.current
    // Starts at 0.dp, so the caption falls back to TronCitySlotMin until onSizeChanged reports a
    // real width.
    var argW by remember { mutableStateOf(0.dp) }
    Box(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp)
            .onSizeChanged { s ->
                argW = with(density) { s.width.toDp() }
            },
    ) {
        val slotCaption = argW
        val slotTemp = TronWeatherTempSlot
        // Three 4.dp spacers sit between the four row items. Example: a measured width of 160.dp
        // gives 160 - 20 - 28 - 48 - 12 = 52.dp for the caption. A width of 100.dp gives -8.dp,
        // which is raised to 44.dp.
        val rowGaps = 4.dp * 3
        // The caption gets whatever width the glyph, value, button and gaps leave over.
        val slotCity =
            (slotCaption - TronWeatherGlyphSlot - slotTemp - TronTouchTarget - rowGaps).coerceAtLeast(TronCitySlotMin)
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(TronWeatherGlyphSlot)
                        .tronEnergyGlow(TronEnergy, intensity = 0.90f),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(glyph, fontSize = 13.sp)
                }
                Spacer(Modifier.width(4.dp))
                TronNeonText(
                    text       = value,
                    modifier   = Modifier.width(slotTemp),
                    color      = TronText,
                    glowColor  = TronEnergy,
                    style      = TronFittedLabel(
                        text      = value,
                        base      = TronType.meta,
                        maxWidth  = slotTemp,
                    ),
                    glowRadius = 6.dp,
                )
                Spacer(Modifier.width(4.dp))
                TronNeonText(
                    text       = caption,
                    modifier   = Modifier.width(slotCity),
                    color      = TronTextSecondary,
                    glowColor  = TronEnergy,
                    style      = TronFittedLabel(
                        text      = caption,
                        base      = TronType.hudCaption,
                        maxWidth  = slotCity,
                    ),
                    glowRadius = 5.dp,
                )
                Spacer(Modifier.width(4.dp))
                TronIconButton(
                    onClick     = onLocationClick,
                    icon        = Icons.Default.LocationOn,
                    description = "GPS Location",
                    tint        = TronGoldBright,
                    size        = 14.dp,
                )
            }
            // The detail line and its spacer appear only when the text has non-whitespace
            // characters. Otherwise the row takes the full height.
            if (detail.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                TronNeonText(
                    text      = detail,
                    modifier  = Modifier.padding(start = 10.dp),
                    color     = TronTextSecondary,
                    glowColor = TronEnergy,
                    style     = TronType.hudCaption,
                    glowRadius = 4.dp
                )
            }
        }
    }
}


/*
 * Lays out a one-row world-clock readout inside a TronReadoutPlate, made of a left mark or step
 * control, a city label, a fixed-width time and a right mark or step control. The inner Box writes
 * its measured width into remembered state, and each recomposition splits that width among the
 * slots, so only the city slot changes size with the plate. When showStepControls is true, both
 * side icons are replaced by TronStepControl calls wired to onPrevious and onNext.
 */
/**
 * Used as the side-slot width when step controls are shown, in place of TronClockMarkSlot.
 */
/**
 * Floor for the city slot, used whenever the computed remainder is smaller.
 */

@Composable
fun TronClockReadout(
    cityLabel: String,
    timeText: String,
    showStepControls: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    TronReadoutPlate(onClick = onClick, tag = TRON_CLOCK_PLATE_TAG, modifier = modifier) {
        val density = LocalDensity.current
        // Starts at 0.dp, so the first composition falls back to the 44dp city minimum until
        // onSizeChanged reports a width and the new state value triggers recomposition.
        var plateWidth by remember { mutableStateOf(0.dp) }
        // onSizeChanged follows padding in the chain, so plateWidth is the width inside the 6dp
        // horizontal insets.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp)
                .onSizeChanged { plateWidth = with(density) { it.width.toDp() } },
            contentAlignment = Alignment.TopStart
        ) {
            // Side slots grow to touch-target size when the step controls are shown.
            val markSlot = if (showStepControls) TronTouchTarget else TronClockMarkSlot
            // The city label takes what is left after both side slots, the time slot and the spacers.
            val cityWidth =
                (plateWidth - markSlot * 2f - TronClockTimeSlot - 12.dp)
                    .coerceAtLeast(TronCitySlotMin)
            // Stays at 54dp whatever the plate width, so the city slot absorbs every change in
            // size.
            val timeWidth = TronClockTimeSlot
            // With plateWidth 200dp and no step controls, cityWidth is 200 - 36 - 54 - 12 = 98dp.
            // With step controls it is 200 - 96 - 54 - 12 = 38dp, which is raised to 44dp.
            Row(
                Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                if (showStepControls) {
                    TronStepControl(onPrevious, "<")
                } else {
                    Box(
                        Modifier.width(markSlot),
                        contentAlignment = Alignment.Center
                    ) {
                        TronIcon(
                            Icons.Default.Public,
                            contentDescription = "World Clock",
                            Modifier.size(14.dp),
                            TronGoldBright
                        )
                    }
                }
                // The three 4dp spacers make up the 12dp subtracted in cityWidth, so adding or
                // resizing a spacer means changing that figure too.
                Spacer(Modifier.width(4.dp))
                // cityWidth is passed both as the modifier width and to TronFittedLabel, so both
                // work from the same width.
                TronNeonText(
                    cityLabel,
                    Modifier.width(cityWidth),
                    TronTextSecondary,
                    TronEnergy,
                    TronFittedLabel(cityLabel, TronType.hudCaption, cityWidth),
                    glowRadius = 5.dp
                )
                Spacer(Modifier.width(4.dp))
                TronNeonText(
                    timeText,
                    Modifier.width(timeWidth),
                    TronText,
                    TronEnergy,
                    TronFittedLabel(timeText, TronType.meta, timeWidth),
                    glowRadius = 6.dp
                )
                Spacer(Modifier.width(4.dp))
                // Checks the same flag as the left side, so both sides show controls or both show
                // icons.
                if (showStepControls) {
                    TronStepControl(onNext, ">")
                } else {
                    Box(
                        Modifier.width(markSlot),
                        contentAlignment = Alignment.Center
                    ) {
                        TronIcon(
                            Icons.Default.Schedule,
                            contentDescription = "Manage Timezones",
                            Modifier.size(14.dp),
                            TronGoldBright
                        )
                    }
                }
            }
        }
    }
}


/*
 * Builds two private pieces of the weather and clock bar: a square step button with a glowing text
 * label, and a dialog for choosing how the weather location is obtained. The dialog owns a
 * permission launcher, a coroutine scope and a remembered city query, and passes them all to
 * WeatherLocationModalContent, which draws the controls. When either location permission is
 * granted, the manual city is cleared before onPermissionGranted runs. Styling switches on
 * WhoCallerThemeStyle.isTron() between a drawn radiant plate and a standard Material card.
 */
/**
 * 48 dp matches the usual minimum touch target, so the control stays easy to tap even though its
 * label is small.
 */

@Composable
private fun TronStepControl(
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier
) {
    // One interaction source feeds both the press state and clickable, so the energy-press visual
    // follows real touches; indication is null so that effect replaces the default ripple.
    val interaction = remember { MutableInteractionSource() }
    val press = rememberTronPressState(interaction)
    Box(
        modifier = modifier
            .size(TronTouchTarget)
            .tronEnergyPress(press)
            .clickable(interactionSource = interaction, indication = null) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        TronNeonText(
            text = label,
            color = TronGoldBright,
            glowColor = TronEnergy,
            style = TronType.hudLabel,
            glowRadius = 5.dp
        )
    }
}

@Composable
private fun WeatherLocationModal(
    onDismiss: () -> Unit,
    onEnable: () -> Unit,
    onEnableFromRationale: () -> Unit
) {
    // A chosen city closes the modal; a location grant turns weather on through the caller.
    val onSelectCity = onDismiss
    val onPermissionGranted = onEnable
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty and is remembered, so typed text survives recomposition while the dialog stays
    // open.
    val cityQuery = remember { mutableStateOf("") }

    // Fine and coarse location are requested together, and either grant counts as success; the ==
    // true checks treat a missing key the same as a denial.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        if (perms[android.Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            perms[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            TronConsoleNotifier.notify(context, "GPS Location granted! Fetching live local weather...")
            // Runs before onPermissionGranted, so the stored manual city is already gone when the
            // caller reacts.
            WeatherService.clearManualCity(context)
            onPermissionGranted()
        } else {
            TronConsoleNotifier.notify(context, "Location permission not granted. Select city manually.")
        }
    }

    // Turning off the platform default width lets fillMaxWidth(0.92f) size the card against the
    // full window instead of the dialog's standard width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val tron = WhoCallerThemeStyle.isTron()
        // In Tron mode the container is transparent and the border is null, so the radiant plate
        // modifier draws the only background and edge.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(16.dp)
                .then(if (tron) Modifier.tronRadiantPlate(16.dp, TronSurface, TronGold, TronGoldBright) else Modifier),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(
                containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface
            ),
            border = if (tron) null else BorderStroke(0.8.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        ) {
            WeatherLocationModalContent(
                scope,
                context,
                onSelectCity,
                launcher,
                tron,
                onDismiss,
                cityQuery,
                onPermissionGranted,
                onEnableFromRationale
            )
        }
    }
}


/*
 * Shows a settings panel for choosing where weather data comes from: the device location, gated by
 * a runtime permission request, or a city typed in or tapped from a short list. Every path hands
 * off to WeatherService, either by launching refresh on a standalone coroutine or by
 * calling setManualCity, and then calls one of the caller's callbacks. The typed text lives only
 * in this composable's remembered state, and the header style switches on LocalIsTronTheme.
 */
/**
 * onLocationRequested fires only when coarse location is already granted. onCitySelected fires
 * after either kind of manual city choice. onClose is wired only to the close icon. When the
 * user has already refused location once (the system would show a rationale), the GPS button
 * hands over to onEnableFromRationale instead of asking again.
 */
@Composable
private fun WeatherLocationModalContent(
    scope: CoroutineScope,
    ctx: Context,
    onCitySelected: () -> Unit,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    isTronBg: Boolean,
    onClose: () -> Unit,
    cityQuery: MutableState<String>,
    onLocationRequested: () -> Unit,
    onEnableFromRationale: () -> Unit
) {
    // The value is kept across recompositions. It is reset to empty only after a successful Set.
    var typedCity by cityQuery

    Column(modifier = Modifier.padding(18.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Only the plain Text takes weight(1f). That lets a long title wrap to two lines and
            // then ellipsize while the 48dp close button keeps its space.
            if (isTronBg)
                TronNeonText("🌤️ Local Weather Settings", color = TronGoldBright, glowColor = TronGold, style = TronType.displayName, glowRadius = 10.dp)
            else
                Text("🌤️ Local Weather Settings", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = onClose, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "Close",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Horizontal padding is zero because the enclosing Column already insets its content by
        // 18dp.
        WeatherSubheader(modifier = Modifier.fillMaxWidth(), showCity = false, horizontalPadding = 0.dp)
        Spacer(Modifier.height(14.dp))
        // ── Auto location ──
        Button(
            onClick = {
                // Refresh directly when location access is already granted, otherwise ask for it first
                if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // launch returns at once, so onLocationRequested runs before the refresh
                    // finishes.
                    CoroutineScope(Dispatchers.Main).launch { WeatherService.refreshWeather(ctx, force = true) }
                    onLocationRequested()
                } else if ((ctx as? android.app.Activity)?.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION) == true) {
                    onEnableFromRationale()
                } else {
                    // Both coarse and fine are requested, but the check above looks only at
                    // coarse. A later tap therefore takes the direct path if just coarse was
                    // granted.
                    permLauncher.launch(arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.pill
        ) {
            Text("📍 Update GPS Location", fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        Spacer(Modifier.height(12.dp))

        // ── Manual city ──
        Text("Or Set City Manually:", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = typedCity,
            onValueChange = { typedCity = it },
            placeholder = { Text("City name…", fontSize = 11.5.sp) },
            trailingIcon = {
                Box(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clickable {
                            // Trimming makes whitespace-only input a no-op. For example, "  Oslo "
                            // is stored as "Oslo". On an empty result the field keeps its text and
                            // no callback fires.
                            val t = typedCity.trim()
                            if (t.isNotEmpty()) {
                                WeatherService.setManualCity(ctx, t)
                                typedCity = ""
                                onCitySelected()
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The surrounding Box's 48dp minimum height gives the short "Set" label a
                    // full-size touch target inside the field.
                    Text("Set", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(horizontal = 8.dp))
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.pill
        )

        Spacer(Modifier.height(10.dp))
        // Quick city chips
        val quickCities = listOf("Bangalore","Mumbai","Delhi","London","New York","Dubai","Singapore")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Only the first four names become chips (Bangalore, Mumbai, Delhi, London). A tap
            // sets the city directly and, unlike the text field, leaves typedCity untouched.
            quickCities.take(4).forEach { city ->
                Surface(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clip(AppShape.pill)
                        .clickable { WeatherService.setManualCity(ctx, city); onCitySelected() },
                    shape = AppShape.pill,
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                ) {
                    // The inner Box repeats the 48dp minimum so the label is centred vertically
                    // within the clickable Surface's height.
                    Box(modifier = Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
                        Text(city, modifier = Modifier.padding(horizontal = 8.dp), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // API attribution
        Text("Weather from MET Norway", modifier = Modifier.fillMaxWidth(), fontSize = fluid(10.5.sp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
