/*
 * Builds a compact, horizontally scrolling header row with an optional weather chip followed by
 * one or more clock chips, each of which calls onOpenPanel when tapped. The top-level helpers
 * decide which time readings appear: world-clock city readings when that feature is on, otherwise
 * a single local reading that prefers a shared Tron clock label. The composable collects weather
 * state from WeatherService, pairs start and stop calls with the weatherEnabled key, and loads
 * saved cities. It also replaces a Date every second so the remembered readings recompute on each
 * tick.
 */
package com.example.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.fluid
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextSecondary
import com.example.util.HeaderCountryReading
import com.example.util.WeatherService
import com.example.util.WorldClockManager
import com.example.util.headerCountryReadings
import java.util.Date
import java.util.TimeZone

/**
 * A semantics key typed to Color, so any value attached under this name must be a Color.
 */
val TronPlateRailEnergy = SemanticsPropertyKey<Color>("TronPlateRailEnergy")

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
        onDispose { if (weatherEnabled) surfaceMeter.close(context) }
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
