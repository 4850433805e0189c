/*
 * Renders a compact weather pill and holds the callbacks behind a weather and world-clock bar, all
 * working on Compose state holders that the caller owns and passes in. Small getters and setters
 * read and write those holders. The callbacks handle the location-permission result, the weather
 * prompt, closing the city picker, saving the world-clock city list and stepping through the saved
 * cities. WeatherPill reads the weather and location label, sets the expanded flag when tapped,
 * and reports false through its visibility callback when its close button is pressed.
 */
package com.example.ui.components

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.util.WeatherData
import com.example.util.WeatherService
import com.example.util.WorldClockManager
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isAutoLocate(state: MutableState<Boolean>): Boolean = state.value
private fun setAutoLocate(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isPickerOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setPickerOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isUsingManualCity(state: MutableState<Boolean>): Boolean = state.value
private fun setUsingManualCity(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getSelectedCities(state: MutableState<List<WorldClockManager.WorldClockCity>>): List<WorldClockManager.WorldClockCity> = state.value

private fun getLastUpdated(state: MutableState<Date>): Date = state.value
private fun setSelectedCities(
    state: MutableState<List<WorldClockManager.WorldClockCity>>,
    value: List<WorldClockManager.WorldClockCity>,
) { state.value = value }
private fun setCityIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun getWeatherData(state: State<WeatherData?>): WeatherData? = state.value
private fun getLocationLabel(state: State<String>): String = state.value

private fun onLocationPermissionResult(
    context: Context,
    usingManualCityState: MutableState<Boolean>,
    perms: Map<String, Boolean>,
) {
    // A permission missing from the map reads as null, and null == true is false, so either the
    // fine or the coarse grant on its own is enough.
    val granted = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (granted) {
        // With a manual city active, only WeatherService.clearManualCity is called; otherwise
        // refreshWeather runs with true. If neither permission was granted, nothing happens and no
        // notice is shown.
        if (isUsingManualCity(usingManualCityState)) WeatherService.clearManualCity(context)
        else WeatherService.refreshWeather(context, true)
        TronConsoleNotifier.notify(context, "📍 GPS Location active! Updating local weather & timezone...")
    }
}

private fun getCityIndex(state: MutableIntState): Int = state.intValue

private fun onWeatherAskResult(
    scope: CoroutineScope,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    usingManualCityState: MutableState<Boolean>,
    requestState: MutableState<Boolean>,
    granted: Boolean,
) {
    // The grant result is stored as the manual-city flag before the coroutine starts, so
    // askForTheWeatherWhereYouAre runs later in the given scope and this callback returns at once.
    setUsingManualCity(usingManualCityState, granted)
    scope.launch {
        askForTheWeatherWhereYouAre(context, locationPermissionLauncher, granted, requestState)
    }
}

private fun onPickerDismissed(
    onLocationPickerVisibilityChange: (Boolean) -> Unit,
    pickCityLocation: MutableState<Boolean>,
    usingManualCityState: MutableState<Boolean>,
) {
    setPickerOpen(pickCityLocation, false)
    // After the picker closes, the caller is told that the picker is no longer visible.
    onLocationPickerVisibilityChange(false)
}

private fun onCitiesUpdated(
    context: Context,
    worldClocks: MutableState<List<WorldClockManager.WorldClockCity>>,
    updated: List<WorldClockManager.WorldClockCity>,
) {
    // The state is updated first so the UI shows the new list, and then the same list is saved
    // through WorldClockManager.
    setSelectedCities(worldClocks, updated)
    WorldClockManager.saveSelectedCities(context, updated)
}

private fun onPreviousCity(
    list: List<WorldClockManager.WorldClockCity>,
    clockCurrentIndex: MutableIntState,
) {
    // Steps back and wraps from the first city to the last: with 3 cities, index 0 becomes 2 and
    // index 2 becomes 1.
    setCityIndex(clockCurrentIndex, if (getCityIndex(clockCurrentIndex) > 0) getCityIndex(clockCurrentIndex) - 1 else list.size - 1)
}

private fun onNextCity(list: List<WorldClockManager.WorldClockCity>, clockCurrentIndex: MutableIntState) {
    // Steps forward and wraps with modulo: with 3 cities, index 2 becomes (2 + 1) % 3 = 0. The
    // list must not be empty, because the modulo divides by its size.
    setCityIndex(clockCurrentIndex, (getCityIndex(clockCurrentIndex) + 1) % list.size)
}

/**
 * Shows the temperature, a city name of at most 12 characters and a condition emoji when weather
 * is present. Without weather, it shows the location label, or "Finding location" if the label is
 * blank, with a pin emoji. When visible is false it draws nothing.
 */
@Composable
internal fun WeatherPill(
    visible: Boolean,
    weatherState: State<WeatherData?>,
    locationLabelState: State<String>,
    expandedState: MutableState<Boolean>,
    onVisibilityChange: (Boolean) -> Unit,
    modifier: Modifier,
) {
    if (!visible) return
    val weather = getWeatherData(weatherState)
    val shape = RoundedCornerShape(10.dp)
    val tempText: String
    val cityName: String
    val iconEmoji: String
    if (weather != null) {
        tempText = "${weather.currentTempC}°"
        cityName = weather.city.take(12)
        iconEmoji = WeatherService.getWeatherIconEmoji(weather.weatherCode, weather.isDay)
    } else {
        tempText = ""
        cityName = getLocationLabel(locationLabelState).ifBlank { "Finding location" }
        iconEmoji = "📍"
    }
    // ageHint stays empty when there is no weather, so the subtitle below is empty too.
    val ageHint = weather?.let { WeatherService.shortAgeHint(it) }.orEmpty()
    // Prefer the age hint; fall back to the weather condition
    val subtitle = weather?.let {
        if (ageHint.isNotBlank()) ageHint
        else it.condition
    }.orEmpty()
    // The outer Box keeps a touch height of at least 48dp while the inner surface can be as short
    // as 34dp. Clipping before clickable keeps the ripple inside the rounded shape.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .clickable { setExpanded(expandedState, true) },
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
            border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)),
            modifier = Modifier
                .align(Alignment.Center)
                .heightIn(min = 34.dp)
                .fillMaxWidth()
                .clip(shape),
        ) {
            WeatherPillContent(
                leading = iconEmoji,
                value = tempText,
                label = cityName,
                note = subtitle,
            )
        }
        // The close button only reports false to the caller and leaves expandedState unchanged.
        IconButton(
            onClick = { onVisibilityChange(false) },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(48.dp),
        ) {
            Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(14.dp))
        }
    }
}
