/*
 * Sends the current-location weather action through two ordered gates: location services first,
 * then permission. Each call ends in exactly one outcome: the off prompt, the permission sheet, or
 * a weather update plus a console notice. Services come first because granting permission alone
 * gives no location while they are off.
 */
package com.example.ui.components

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.util.LocationServicesStatus
import com.example.util.WeatherService

/**
 * The Weather tab's "your current location" button.
 *
 * Decides whether we can answer right away or need to ask for permission first:
 *  - Phone location switched off → light up the "turn location on" prompt.
 *  - Permission not granted yet → pop the Android permission sheet.
 *  - Everything's ready → either drop any "custom city" pin (so the phone's own
 *    place takes over) or ask for a fresh weather reading.
 */
internal suspend fun askForTheWeatherWhereYouAre(
    context: Context,
    locationPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    useThePhonesOwnPlace: Boolean,
    showLocationOffPrompt: MutableState<Boolean>
) {
    // 1. Phone location is off — show the "turn location on" prompt.
    if (!LocationServicesStatus.isLocationOnAwayFromTheScreen(context)) {
        // This function only ever sets the flag to true and never clears it.
        showLocationOffPrompt.value = true
        return
    }

    // 2. We don't have location permission yet — pop the Android permission
    // sheet.
    if (!WeatherService.hasLocationPermission(context)) {
        // Fine and coarse are requested together, so the launcher's result map holds one granted
        // flag per permission string.
        locationPermLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
        // Returns without any weather work, and nothing here retries once the user answers the
        // sheet.
        return
    }

    // 3. Everything's in place. If the phone's own place should be used,
    // drop the pinned city so the current-location reading takes over;
    // otherwise force a fresh reading.
    if (useThePhonesOwnPlace) {
        WeatherService.clearManualCity(context)
    } else {
        WeatherService.refreshWeather(context, force = true)
    }
    // This line is reached only after both checks pass, so the notice follows either branch above
    // but never the prompt or the sheet.
    TronConsoleNotifier.notify(context, "📍 Refreshing GPS location & local weather…")
}
