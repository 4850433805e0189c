/*
 * Asks for location permission only once location services are on; otherwise it hands off to the
 * caller's callback and launches nothing.
 */
package com.example.ui.components

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import com.example.util.LocationServicesStatus

suspend fun requestWeatherLocationPermission(
    context: Context,
    onAskToTurnLocationOn: () -> Unit,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    if (!LocationServicesStatus.isLocationOnAwayFromTheScreen(context)) {
        onAskToTurnLocationOn()
        return
    }
    // The map of granted flags goes to the launcher's own result callback, not back to this
    // function.
    locationPermissionLauncher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
}
