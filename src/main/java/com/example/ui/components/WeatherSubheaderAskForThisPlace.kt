/*
 * Handles a request for this place's weather by checking conditions in a fixed order and stopping
 * at the first that applies. The order is location services first, then permission, then
 * phone-location mode, and a forced refresh runs only when all three pass.
 */
package com.example.ui.components

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.util.LocationServicesStatus
import com.example.util.WeatherService

/**
 * "Ask for the weather for this place" — the explicit permission-flow helper.
 */
private suspend fun askForThisPlace(
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    useThePhonesOwnPlace: Boolean,
    showLocationOffPrompt: MutableState<Boolean>,
) {
    // Location services off: show the prompt instead of asking for permission.
    if (!LocationServicesStatus.isLocationOnAwayFromTheScreen(context)) {
        showLocationOffPrompt.value = true
        return
    }
    // If permission is missing, the system request for fine and coarse location is launched and
    // the function returns at once; launch does not wait for the user's answer.
    if (!WeatherService.hasLocationPermission(context)) {
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
        return
    }

    // With permission granted, phone-location mode shows a notice and clears the manual city, and
    // never reaches the forced refresh below.
    if (useThePhonesOwnPlace) {
        TronConsoleNotifier.notify(
            context,
            "Acquiring live GPS weather..."
        )
        // "Use wherever my phone is": drop any manual city.
        WeatherService.clearManualCity(context)
        return
    }

    // Named place: refresh the weather.
    WeatherService.refreshWeather(context, force = true)
}
