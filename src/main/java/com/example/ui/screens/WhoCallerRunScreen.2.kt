/*
 * Held out of the build: a second version of the run screen's start/stop logic and body, written
 * against state holders and a BoxWithConstraintsContent that the working WhoCallerRunScreen in
 * WhoCallerRunScreen.kt does not use. Nothing calls these pieces.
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
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.example.ui.components.keepClearOfSystemBars
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.TronAmberBright
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronTextSecondary
import java.util.Locale
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonButton
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronAmber
import com.example.ui.theme.TronOnline
import com.example.ui.theme.TronRed
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.GpsOff
import androidx.compose.material3.Button
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.OutlinedButton
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.TronChamferSurface
import com.example.ui.components.TronHudCaption
import com.example.ui.components.tronRadiantPlate
import androidx.compose.foundation.layout.ColumnScope
import com.example.ui.components.TronPulseIndicator
import com.example.ui.theme.TronText
import com.example.ui.components.TronFittedLabel
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import com.example.util.RunMapMap
import com.example.util.RunMapRenderState
import org.osmdroid.views.MapView
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Map
import androidx.compose.ui.text.style.TextAlign
import com.example.ui.components.TronDeckRadarRing
import com.example.ui.theme.TronDeepSpace
import com.example.ui.theme.TronTextBody
import androidx.compose.material.icons.filled.LocationOff

/*
 * Drives the start and stop of a tracked run on top of Compose state holders owned by the caller.
 * A start request either launches the fine/coarse location permission request or, once permission
 * is granted and a GPS or network provider is on, calls startRunLogic, whose callback resets time
 * and distance and seeds the route and the start, last and current points with the first fix. The
 * permission result handler repeats that path after the user answers. Stopping clears the active
 * flag, may append the device's last known position to the route, and publishes a
 * CompletedRunSnapshot. The body composable fills the screen and forwards every argument onward.
 */
/**
 * Each of these thin accessors just reads or assigns the holder's value, so every read and write
 * of a flag goes through one named place.
 */
private fun isRunActive(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRunActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAwaitingLocation(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAwaitingLocation(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getElapsedMillis(state: MutableLongState): Long {
    return state.longValue
}

private fun getDistanceMeters(state: MutableFloatState): Float {
    return state.floatValue
}

private fun getStartPoint(state: MutableState<GpsCoordinate?>): GpsCoordinate? {
    return state.value
}

private fun getLastPoint(state: MutableState<GpsCoordinate?>): GpsCoordinate? {
    return state.value
}

private fun getCurrentPoint(state: MutableState<GpsCoordinate?>): GpsCoordinate? {
    return state.value
}

private fun getCompletedRun(state: MutableState<CompletedRunSnapshot?>): CompletedRunSnapshot? {
    return state.value
}

private fun isPermissionDenied(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPermissionDenied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLocationDisabled(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLocationDisabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLocationGranted(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLocationGranted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun handleLocationPermissionResult(
    context: Context,
    locationGranted: MutableState<Boolean>,
    locationDisabled: MutableState<Boolean>,
    route: RunRoute,
    runActive: MutableState<Boolean>,
    awaitingLocation: MutableState<Boolean>,
    elapsedMillis: MutableLongState,
    distanceMeters: MutableFloatState,
    startPoint: MutableState<GpsCoordinate?>,
    lastPoint: MutableState<GpsCoordinate?>,
    currentPoint: MutableState<GpsCoordinate?>,
    permissionDenied: MutableState<Boolean>,
    result: Map<String, Boolean>
) {
    // Fine or coarse alone is enough, so {FINE=false, COARSE=true} counts as granted, while an
    // empty result map does not.
    val granted = result.entries.any { (permission, isGranted) ->
        (permission == Manifest.permission.ACCESS_FINE_LOCATION || permission == Manifest.permission.ACCESS_COARSE_LOCATION) && isGranted
    }
    if (!granted) {
        // The granted flag is cleared as well as the denied flag raised, so the next start request
        // asks for permission again rather than going on to the provider check.
        setLocationGranted(locationGranted, false)
        setPermissionDenied(permissionDenied, true)
        return
    }

    setLocationGranted(locationGranted, true)
    // A missing location service and one with both GPS and network providers off are handled
    // alike: both end in the location-disabled flag.
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    // `== true` turns the nullable result of `?.let` into false when there is no location manager.
    val providerOn = locationManager?.let { it.isProviderEnabled(LocationManager.GPS_PROVIDER) || it.isProviderEnabled(LocationManager.NETWORK_PROVIDER) } == true
    if (locationManager != null && providerOn) {
        // Run state changes only inside this callback, so the run stays inactive until
        // startRunLogic invokes it.
        startRunLogic(context, locationManager) { firstLocation ->
            setRunActive(runActive, true)
            setAwaitingLocation(awaitingLocation, false)
            // Elapsed time and distance are zeroed on every start, so counters from an earlier run
            // never carry over.
            setElapsedMillis(elapsedMillis, 0L)
            setDistanceMeters(distanceMeters, 0f)
            // With no first fix the route is emptied instead of seeded, and the start, last and
            // current points keep whatever values they held before.
            if (firstLocation != null) {
                route.start(firstLocation)
                setStartPoint(startPoint, firstLocation)
                setLastPoint(lastPoint, firstLocation)
                setCurrentPoint(currentPoint, firstLocation)
            } else {
                route.clear()
            }
        }
    } else {
        setLocationDisabled(locationDisabled, true)
    }
}

private fun onStartRequested(
    requestPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    locationGranted: MutableState<Boolean>,
    locationDisabled: MutableState<Boolean>,
    hapticFeedback: HapticFeedback,
    route: RunRoute,
    runActive: MutableState<Boolean>,
    awaitingLocation: MutableState<Boolean>,
    elapsedMillis: MutableLongState,
    distanceMeters: MutableFloatState,
    startPoint: MutableState<GpsCoordinate?>,
    lastPoint: MutableState<GpsCoordinate?>,
    currentPoint: MutableState<GpsCoordinate?>
) {
    // When permission is not yet known to be granted, this only launches the request and returns;
    // handleLocationPermissionResult carries on once the user answers.
    if (!isLocationGranted(locationGranted)) {
        requestPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
        return
    }

    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    val providerOn = locationManager?.let { it.isProviderEnabled(LocationManager.GPS_PROVIDER) || it.isProviderEnabled(LocationManager.NETWORK_PROVIDER) } == true
    if (locationManager != null && providerOn) {
        startRunLogic(context, locationManager) { firstLocation ->
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            setRunActive(runActive, true)
            setAwaitingLocation(awaitingLocation, false)
            setElapsedMillis(elapsedMillis, 0L)
            setDistanceMeters(distanceMeters, 0f)
            if (firstLocation != null) {
                route.start(firstLocation)
                setStartPoint(startPoint, firstLocation)
                setLastPoint(lastPoint, firstLocation)
                setCurrentPoint(currentPoint, firstLocation)
            } else {
                route.clear()
            }
        }
    } else {
        setLocationDisabled(locationDisabled, true)
    }
}

private fun onStopRequested(
    hapticFeedback: HapticFeedback,
    context: Context,
    route: RunRoute,
    count: Int,
    runActive: MutableState<Boolean>,
    distanceMeters: MutableFloatState,
    elapsedMillis: MutableLongState,
    completedRun: MutableState<CompletedRunSnapshot?>
) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    // The active flag is cleared before the last fix is read, so the screen leaves the running
    // state even when no fix is found.
    setRunActive(runActive, false)

    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    // The cached GPS fix is preferred, and the network fix is used only when GPS has none. A
    // SecurityException gives null plus a warning log instead of ending the stop.
    val finalKnownLocation = try {
        locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    } catch (e: SecurityException) {
        SafeLog.w("WhoCallerRun", "The last known place could not be read", e)
        null
    }

    var finishedRoute = route.snapshot()
    // Append the final fix only if it lies at least a metre from the last route point.
    if (finalKnownLocation != null && finishedRoute.isNotEmpty()) {
        val lastPoint = finishedRoute.last()
        val result = FloatArray(1)
        // distanceBetween writes the distance in metres into result[0]. For example, a final fix
        // 0.4 m from the last point is dropped, while one 3 m away is appended together with its
        // altitude.
        Location.distanceBetween(
            lastPoint.lat,
            lastPoint.lng,
            finalKnownLocation.latitude,
            finalKnownLocation.longitude,
            result
        )
        if (result[0] >= 1f) {
            finishedRoute = finishedRoute + GpsCoordinate(
                finalKnownLocation.latitude,
                finalKnownLocation.longitude,
                finalKnownLocation.altitude
            )
        }
    }

    // Distance and elapsed time come from the live counters at the moment of stopping, not from
    // the route, so an appended final point does not change the recorded distance.
    setCompletedRun(
        completedRun,
        CompletedRunSnapshot(
            distanceMeters = getDistanceMeters(distanceMeters),
            elapsedMs = getElapsedMillis(elapsedMillis),
            callCount = count,
            route = finishedRoute
        )
    )
}

/**
 * Lays out a box that fills the screen and keeps clear of the system bars, then passes every
 * argument to BoxWithConstraintsContent unchanged and in the same order. Any change to the
 * parameter list must therefore be mirrored in that call.
 */
@Composable
internal fun WhoCallerRunScreenBody(
    scrollState: ScrollState,
    running: Boolean,
    onBack: () -> Unit,
    elapsedMs: Long,
    firstState: MutableState<*>,
    firstList: List<*>,
    secondFlag: Boolean,
    secondList: List<*>,
    secondState: MutableState<*>,
    thirdState: MutableState<*>,
    derivedState: State<*>,
    fourthState: MutableState<*>,
    fifthState: MutableState<*>,
    distanceMeters: Float,
    callCount: Int,
    elapsedState: MutableLongState,
    firstAction: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit
) = BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .let { m ->
                // Keep content clear of the system bars.
                m.keepClearOfSystemBars()
            }
    ) {
        BoxWithConstraintsContent(
            scrollState,
            running,
            onBack,
            elapsedMs,
            firstState,
            firstList,
            secondFlag,
            secondList,
            secondState,
            thirdState,
            derivedState,
            fourthState,
            fifthState,
            distanceMeters,
            callCount,
            elapsedState,
            firstAction,
            secondAction,
            thirdAction
        )
    }

