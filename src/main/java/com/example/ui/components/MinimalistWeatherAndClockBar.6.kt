/*
 * Builds a bar with a weather readout and a world-clock readout, either of which can be hidden.
 * Display strings come from the optional weather data and the selected clock city, and fallbacks
 * cover missing data. The clock formatter is kept across recompositions for as long as the time
 * zone stays the same. Screen width, capped at a fixed maximum, is compared against a threshold to
 * choose a row or a stacked column, and the threshold depends on whether clock cycling is
 * possible.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Caps the width used for the layout decision, so very wide screens are treated as this width.
 */
private val WeatherClockPanelMaxWidth = 360.dp
private val TronBarSideBySideWidth = 352.dp
/**
 * Threshold used when more than one clock exists. Because the width is capped at 360dp, this
 * threshold is never met, so several clocks always give the stacked layout.
 */
private val TronBarSideBySideStepperWidth = 444.dp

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
                        emoji = emoji,
                        tempText = tempText,
                        cityShort = compactCity,
                        conditionShort = conditionText,
                        onClick = onWeatherClick,
                        onLongClick = onWeatherLongClick,
                        modifier = Modifier.weight(1f),
                    )
                }
                if (showClock) {
                    TronClockReadout(
                        cityCaptionFull = "$flagEmoji $shortCityName",
                        timeText = formattedCityTime,
                        tappableForCycle = tappableClockCycles,
                        onPrimaryClick = onClockClick,
                        onSecondaryClick = onClockSecondaryClick,
                        onBackClick = onClockBackClick,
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
                        emoji = emoji,
                        tempText = tempText,
                        cityShort = compactCity,
                        conditionShort = conditionText,
                        onClick = onWeatherClick,
                        onLongClick = onWeatherLongClick,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (showClock) {
                    TronClockReadout(
                        cityCaptionFull = "$flagEmoji $shortCityName",
                        timeText = formattedCityTime,
                        tappableForCycle = tappableClockCycles,
                        onPrimaryClick = onClockClick,
                        onSecondaryClick = onClockSecondaryClick,
                        onBackClick = onClockBackClick,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
