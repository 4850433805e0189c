/*
 * Tracks a timed run on a Compose screen by gathering elapsed seconds, distance and a route of
 * location fixes while a run is active and not paused. A start tap asks for location permission if
 * needed and checks that a location provider is on. It then resets the counters, which starts a
 * one-second timer effect and a location-listener effect. All of this state lives in remembered
 * Compose state, so the effects and the derived route values re-run whenever isRunning, isPaused
 * or the permission flag change. Stopping freezes the totals into a snapshot that a summary dialog
 * shows, and two alert dialogs send the user to system settings when permission is refused or
 * location is off.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.FeatureUsageTracker
import com.example.util.NetworkConnectivityHelper
import com.example.util.RunMapPoint
import com.example.util.RunMapRoute
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val RUN_MAP_MAX_HEIGHT = 300.dp
private val RUN_MAP_MIN_HEIGHT = 160.dp
private val RUN_MAP_DEFAULT_HEIGHT = 280.dp
private val RUN_MAP_CHROME_HEIGHT = 260.dp
/**
 * Chrome plus the smallest map height: 260 dp + 160 dp = 420 dp, the same value as
 * BODY_SCROLL_CEILING.
 */
private val RUN_FULL_PAGE_ROOM = RUN_MAP_CHROME_HEIGHT + RUN_MAP_MIN_HEIGHT
private val BODY_SCROLL_CEILING = 420.dp

@Composable
fun WhoCallerRunScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // Routes the system back gesture to the same callback as the on-screen back action.
    BackHandler { onBack() }
    // Taken once when the screen enters composition and kept across recompositions.
    val openedAtMs = remember { System.currentTimeMillis() }

    // The usage meter starts when the screen enters composition and is stopped by onDispose when
    // it leaves, so every start has a matching stop.
    DisposableEffect(Unit) {
        FeatureUsageTracker.startLocalMeter(context, "WHOCALLER_RUN", "WhoCaller Run")
        onDispose { FeatureUsageTracker.stopLocalMeter(context, "WHOCALLER_RUN") }
    }

    val isRunning = remember { mutableStateOf(false) }
    val isPaused = remember { mutableStateOf(false) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val distanceMeters = remember { mutableFloatStateOf(0f) }
    val points = remember { RunRoute() }
    // Previous fix, used to add up the distance between fixes.
    val lastFix = remember { mutableStateOf<Location?>(null) }
    val currentSpeed = remember { mutableStateOf<Float?>(null) }
    val initialGps = remember { mutableStateOf<GpsCoordinate?>(null) }
    val completedSnapshot = remember { mutableStateOf<CompletedRunSnapshot?>(null) }
    val locationPermissionDialog = remember { mutableStateOf(false) }
    val locationOffDialog = remember { mutableStateOf(false) }
    // Either fine or coarse location is enough to count as permitted.
    val hasGpsPermission = remember {
        mutableStateOf(
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED,
        )
    }

    // Starts a fresh run, or asks for location to be switched on first.
    fun startRun() {
        // Location counts as on if either the GPS or the network provider is enabled. A missing
        // LocationManager is treated as off.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val locationOn = lm != null &&
            (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        if (!locationOn) {
            // Returns before resetting anything, so the totals of a previous run stay on screen
            // while the dialog is open.
            locationOffDialog.value = true
            return
        }
        points.clear()
        elapsed.longValue = 0L
        distanceMeters.floatValue = 0f
        // Clearing the previous fix means the first fix of the new run adds no distance.
        lastFix.value = null
        currentSpeed.value = null
        isPaused.value = false
        // isPaused is cleared before isRunning is set, so the timer and listener effects see an
        // active, unpaused run.
        isRunning.value = true
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val granted = grants.values.any { it }
        hasGpsPermission.value = granted
        if (granted) {
            startRun()
        } else {
            // On refusal, a dialog offers the app's settings page.
            locationPermissionDialog.value = true
        }
    }

    // The list is rebuilt only when points.version changes, so recompositions without a new fix
    // reuse the same list and the remembered values below it.
    val gpsPoints = remember(points.version) { points.snapshot() }
    val routePoints = remember(gpsPoints) { gpsPoints.map { RunMapPoint(it.lat, it.lng) } }
    val realPlaces = remember(routePoints) { RunMapRoute.realPlaces(routePoints) }
    val realTrail = remember(routePoints) { RunMapRoute.hasTrail(routePoints) }
    val isOnline by NetworkConnectivityHelper.isOnlineFlow().collectAsState()
    val scrollState = rememberScrollState(0)

    // Keyed on the permission flag, so it runs at first composition and again after a grant.
    // Without permission it does nothing.
    LaunchedEffect(hasGpsPermission.value) {
        if (!hasGpsPermission.value) return@LaunchedEffect
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // The cached-position lookup runs on the IO dispatcher. GPS is tried first and network
        // second, and a SecurityException gives null, which leaves initialGps unset.
        val last = withContext(Dispatchers.IO) {
            try {
                lm?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: lm?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } catch (_: SecurityException) {
                null
            }
        }
        if (last != null) {
            initialGps.value = GpsCoordinate(last.latitude, last.longitude, last.altitude)
        }
    }

    LaunchedEffect(isRunning.value, isPaused.value) {
        // Pausing or stopping changes a key and cancels this loop. A restart begins with a full
        // new 1000 ms wait, so the count only grows by whole seconds.
        while (isRunning.value && !isPaused.value) {
            delay(1000)
            elapsed.longValue = elapsed.longValue + 1
        }
    }

    // Re-created on every change of these three keys. onDispose removes the old listener before a
    // new one is registered, so pause and stop also stop location updates.
    DisposableEffect(
        isRunning.value,
        isPaused.value,
        hasGpsPermission.value,
    ) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Drops fixes that arrive after a pause or stop but before the listener is
                // removed.
                if (!isRunning.value || isPaused.value) return
                val point = GpsCoordinate(location.latitude, location.longitude, location.altitude)
                val previous = lastFix.value
                if (previous != null) {
                    // Adds the straight-line distance from the previous fix in metres. Both
                    // providers feed this listener, so consecutive fixes may come from different
                    // providers.
                    distanceMeters.floatValue = distanceMeters.floatValue + previous.distanceTo(location)
                }
                lastFix.value = location
                currentSpeed.value = if (location.hasSpeed()) location.speed else null
                points.add(point)
                // Each accepted fix also becomes the last known coordinate passed to the content.
                initialGps.value = point
            }

            @Deprecated("Deprecated in Java", ReplaceWith(""))
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

            override fun onProviderEnabled(provider: String) = Unit

            override fun onProviderDisabled(provider: String) = Unit
        }
        // Registers with each enabled provider, asking for updates at most every 1000 ms and 0.5
        // m. A provider that is off is skipped.
        if (isRunning.value && !isPaused.value && hasGpsPermission.value && lm != null) {
            try {
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.5f, listener)
                }
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0.5f, listener)
                }
            } catch (e: SecurityException) {
                // A SecurityException here is logged, and the run goes on with the timer only.
                SafeLog.w("WhoCallerRun", "The phone would not share its position", e)
            }
        }
        onDispose { lm?.removeUpdates(listener) }
    }

    // Example: 2500 m gives 2.5 km.
    val distanceKm = distanceMeters.floatValue / 1000f
    // Example: 5000 m × 0.065 = 325, truncated by toInt.
    val calories = (distanceMeters.floatValue * 0.065f).toInt()
    val isTron = WhoCallerThemeStyle.isTron()

    val onStart = {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        if (hasGpsPermission.value) {
            // With permission already held, the run starts at once. Otherwise the result callback
            // of permissionLauncher starts it after a grant.
            startRun()
        } else {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
        }
    }
    val onPauseToggle = {
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        isPaused.value = !isPaused.value
    }
    val onStop = {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        isRunning.value = false
        completedSnapshot.value = CompletedRunSnapshot(
            route = points.snapshot(),
            distanceKm = distanceMeters.floatValue / 1000f,
            durationSeconds = elapsed.longValue,
            calories = calories,
        )
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        WhoCallerRunContent(
            scrollState = scrollState,
            isTron = isTron,
            onBack = onBack,
            openedAtMs = openedAtMs,
            isRunning = isRunning.value,
            route = gpsPoints,
            hasTrail = realTrail,
            realPlaces = realPlaces,
            isPaused = isPaused.value,
            lastKnownCoordinate = initialGps.value,
            isOnline = isOnline,
            lastFix = lastFix.value,
            currentSpeed = currentSpeed.value,
            distanceKm = distanceKm,
            calories = calories,
            elapsedSeconds = elapsed.longValue,
            onStart = onStart,
            onPauseToggle = onPauseToggle,
            onStop = onStop,
        )
    }

    // The confirm button opens this app's details page in system settings, where location
    // permission can be granted.
    if (locationPermissionDialog.value) {
        TronConsoleAlertDialog(
            onDismissRequest = { locationPermissionDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    locationPermissionDialog.value = false
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                }) { Text("OPEN SETTINGS") }
            },
            dismissButton = {
                TextButton(onClick = { locationPermissionDialog.value = false }) { Text("CANCEL") }
            },
            title = { Text("Location permission") },
            text = { Text("Allow location access so the run can be tracked.") },
            headerLabel = "LOCATION PERMISSION NEEDED",
        )
    }
    // Shown by startRun when neither provider is enabled. Confirm opens the system location
    // settings.
    if (locationOffDialog.value) {
        TronConsoleAlertDialog(
            onDismissRequest = { locationOffDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    locationOffDialog.value = false
                    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }) { Text("OPEN SETTINGS") }
            },
            dismissButton = {
                TextButton(onClick = { locationOffDialog.value = false }) { Text("CANCEL") }
            },
            title = { Text("Location is off") },
            text = { Text("Turn on location so the run can be tracked.") },
            headerLabel = "TURN ON LOCATION",
        )
    }
    // A non-null snapshot shows the summary. Its dismiss callback sets the snapshot back to null,
    // which hides the dialog.
    completedSnapshot.value?.let { result ->
        RunSummaryDialog(
            result,
            isOnline,
            { completedSnapshot.value = null },
        )
    }
}
