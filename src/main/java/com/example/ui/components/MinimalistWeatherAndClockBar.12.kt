/*
 * Supports the weather-and-clock bar and its summary with small helpers around Compose state, a
 * manual-city flow and recomposition restart entry points. A typed city lives in a
 * MutableState<String>. cityLookupButton shows a confirm button only while that text is non-blank,
 * and a click sends the trimmed text to WeatherService and then fires the caller's callback. The
 * read and set helpers unwrap or replace the State holders for weather, location text, world-clock
 * cities, the current Date and an int index, so composables and effects share those values through
 * the holders. The restart functions re-enter each composable with the arguments it was first
 * called with.
 */
package com.example.ui.components

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.example.util.WeatherData
import com.example.util.WeatherService
import com.example.util.WorldClockManager
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the lookup without waiting for it and drops the returned Job, so nothing here can cancel
 * it or learn when it ends.
 */
private fun launchManualCityLookup(
    scope: CoroutineScope,
    context: Context,
    onManualLocationChanged: () -> Unit,
    launcher: ManagedActivityResultLauncher<*, *>
) {
    // ManualCityLookup is passed as the coroutine body, so it runs with this CoroutineScope as its
    // receiver.
    scope.launch(block = ManualCityLookup(context, onManualLocationChanged, launcher))
}

// Confirm button shown in the city field once a non-blank city name has been typed.
@Composable
private fun cityLookupButton(
    context: Context,
    onManualLocationChanged: () -> Unit,
    manualCityInput: MutableState<String>
) {
    // Whitespace-only input such as "   " counts as blank, so the button stays hidden until a real
    // character is typed.
    if (locationInputValue(manualCityInput).isNotBlank()) {
        // The remembered lambda reads manualCityInput when it is clicked, not when it is created,
        // so it always applies the text as it stands at click time.
        val it =
            remember(context, onManualLocationChanged) {
                { applyManualCity(context, onManualLocationChanged, manualCityInput) }
            }
        IconButton(onClick = it) {
            Icon(Icons.Filled.Check, contentDescription = null)
        }
    }
}

/**
 * Stores the typed city and then notifies the caller. This order means the callback always runs
 * after WeatherService has received the new city.
 */
private fun applyManualCity(
    context: Context,
    onManualLocationChanged: () -> Unit,
    manualCityInput: MutableState<String>
) {
    // Trimming removes surrounding spaces, so "  Oslo " is saved as "Oslo". Inner spaces are kept.
    WeatherService.setManualCity(context, locationInputValue(manualCityInput).trim())
    onManualLocationChanged.invoke()
}

/**
 * Reading .value during composition subscribes the caller, so a new WeatherData in this state
 * recomposes it.
 */
private fun readBarWeather(weatherState: State<WeatherData>): WeatherData {
    return weatherState.value
}

private fun readBarLocation(locationState: State<String>): String {
    return locationState.value
}

/**
 * Assigning a new list replaces the whole value. Readers of worldClockCities then recompose, even
 * when the new list has the same cities.
 */
private fun setBarCities(
    worldClockCities: MutableState<List<WorldClockManager.WorldClockCity>>,
    cities: List<WorldClockManager.WorldClockCity>
) {
    worldClockCities.value = cities
}

private fun setBarDate(nowState: MutableState<Date>, date: Date) {
    nowState.value = date
}

/**
 * Writes through intValue, so the index is stored as a primitive int.
 */
private fun setBarIntValue(index: MutableIntState, value: Int) {
    index.intValue = value
}

/**
 * Works the same way as readBarWeather, but serves the summary view.
 */
private fun readSummaryWeather(weatherState: State<WeatherData>): WeatherData {
    return weatherState.value
}

private fun readSummaryLocation(locationState: State<String>): String {
    return locationState.value
}

/**
 * Works the same way as setBarCities, but updates the summary's city list.
 */
private fun setSummaryCities(
    worldClockCities: MutableState<List<WorldClockManager.WorldClockCity>>,
    cities: List<WorldClockManager.WorldClockCity>
) {
    worldClockCities.value = cities
}

private fun setSummaryDate(nowState: MutableState<Date>, date: Date) {
    nowState.value = date
}

/**
 * Overwrites the whole location text. Any partial input already held in text is replaced.
 */
private fun setLocationText(text: MutableState<String>, value: String) {
    text.value = value
}

// Restart entry points: each re-invokes its composable with the captured arguments.
internal fun minimalistWeatherAndClockBarRestart(firstFlag: Boolean, secondFlag: Boolean, modifier: Modifier, changed: Int, default: Int, composer: Composer, unusedChanged: Int) {
    // OR-ing 1 sets the lowest bit of the changed mask before updateChangedFlags adjusts it. Every
    // restart below does the same, so each re-entry carries that bit.
    MinimalistWeatherAndClockBar(firstFlag, secondFlag, modifier, composer, updateChangedFlags(changed or 1), default)
}

/**
 * Makes exactly the same call as minimalistWeatherAndClockBarRestart.
 */
internal fun minimalistWeatherAndClockBarRestartCopy(firstFlag: Boolean, secondFlag: Boolean, modifier: Modifier, changed: Int, default: Int, composer: Composer, unusedChanged: Int) {
    MinimalistWeatherAndClockBar(firstFlag, secondFlag, modifier, composer, updateChangedFlags(changed or 1), default)
}

internal fun minimalistWeatherAndClockSummaryRestart(firstFlag: Boolean, secondFlag: Boolean, onClick: () -> Unit, modifier: Modifier, changed: Int, default: Int, composer: Composer, unusedChanged: Int) {
    MinimalistWeatherAndClockSummary(firstFlag, secondFlag, onClick, modifier, composer, updateChangedFlags(changed or 1), default)
}

internal fun minimalistWeatherAndClockSummaryRestartCopy(firstFlag: Boolean, secondFlag: Boolean, onClick: () -> Unit, modifier: Modifier, changed: Int, default: Int, composer: Composer, unusedChanged: Int) {
    MinimalistWeatherAndClockSummary(firstFlag, secondFlag, onClick, modifier, composer, updateChangedFlags(changed or 1), default)
}

internal fun summaryReadingChipRestart(onClick: () -> Unit, content: (RowScope, Composer, Int) -> Unit, changed: Int, composer: Composer, unusedChanged: Int) {
    SummaryReadingChip(onClick, content, composer, updateChangedFlags(changed or 1))
}

internal fun tronClockReadoutRestart(timeText: String, dateText: String, expanded: Boolean, onToggleExpanded: () -> Unit, onMoveBackward: () -> Unit, onMoveForward: () -> Unit, modifier: Modifier, changed: Int, default: Int, composer: Composer, unusedChanged: Int) {
    TronClockReadout(timeText, dateText, expanded, onToggleExpanded, onMoveBackward, onMoveForward, modifier, composer, updateChangedFlags(changed or 1), default)
}

internal fun tronReadoutPlateRestart(onHeaderClick: () -> Unit, label: String, modifier: Modifier, content: (BoxScope, Composer, Int) -> Unit, changed: Int, default: Int, composer: Composer, unusedChanged: Int) {
    TronReadoutPlate(onHeaderClick, label, modifier, content, composer, updateChangedFlags(changed or 1), default)
}

internal fun tronStepControlRestart(onClick: () -> Unit, contentDescription: String, modifier: Modifier, changed: Int, default: Int, composer: Composer, unusedChanged: Int) {
    TronStepControl(onClick, contentDescription, modifier, composer, updateChangedFlags(changed or 1), default)
}

internal fun tronWeatherAndClockBarRestart(firstFlag: Boolean, secondFlag: Boolean, weather: WeatherData, location: String, cities: List<WorldClockManager.WorldClockCity>, focusedIndex: Int, now: Date, onWeatherClick: () -> Unit, onLocationClick: () -> Unit, onClockClick: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit, modifier: Modifier, changed: Int, changed1: Int, default: Int, composer: Composer, unusedChanged: Int) {
    // The two masks are handled differently: only changed gets the low bit set, while changed1 is
    // passed through updateChangedFlags unchanged.
    TronWeatherAndClockBar(firstFlag, secondFlag, weather, location, cities, focusedIndex, now, onWeatherClick, onLocationClick, onClockClick, onPrevious, onNext, modifier, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), default)
}

internal fun tronWeatherReadoutRestart(temperature: String, description: String, locationLabel: String, temperatureAlert: String, onHeaderClick: () -> Unit, onLocationClick: () -> Unit, modifier: Modifier, changed: Int, default: Int, composer: Composer, unusedChanged: Int) {
    TronWeatherReadout(temperature, description, locationLabel, temperatureAlert, onHeaderClick, onLocationClick, modifier, composer, updateChangedFlags(changed or 1), default)
}

internal fun weatherLocationModalRestart(onDismiss: () -> Unit, onManualLocationChanged: () -> Unit, onUseDeviceLocation: () -> Unit, changed: Int, composer: Composer, unusedChanged: Int) {
    WeatherLocationModal(onDismiss, onManualLocationChanged, onUseDeviceLocation, composer, updateChangedFlags(changed or 1))
}
