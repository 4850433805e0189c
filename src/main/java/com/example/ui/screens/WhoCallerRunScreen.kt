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
    val isOnlineState = NetworkConnectivityHelper.isOnlineFlow.collectAsState()
    val isOnline by isOnlineState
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
        lastFix.value = null
        isPaused.value = !isPaused.value
    }
    val onStop = {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        isRunning.value = false
        completedSnapshot.value = CompletedRunSnapshot(
            coordinates = points.snapshot(),
            distanceMeters = distanceMeters.floatValue,
            durationSeconds = elapsed.longValue,
            calories = calories,
        )
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        BoxWithConstraints(Modifier.fillMaxSize().keepClearOfSystemBars()) {
        WhoCallerRunContent(
            scrollState = scrollState,
            isTron = isTron,
            onBack = onBack,
            openedAtMs = openedAtMs,
            isRunning = isRunning,
            route = gpsPoints,
            hasTrail = realTrail,
            realPlaces = realPlaces,
            isPaused = isPaused,
            lastKnownCoordinate = initialGps,
            isOnline = isOnlineState,
            lastFix = lastFix.value,
            currentSpeed = currentSpeed.value,
            distanceKm = distanceKm,
            calories = calories,
            elapsedSeconds = elapsed.longValue,
            onStart = onStart,
            onPauseToggle = onPauseToggle,
            onStop = onStop,
            boxWithConstraints = this,
        )
        }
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
            headerTitle = "LOCATION PERMISSION NEEDED",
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
            headerTitle = "TURN ON LOCATION",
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

/*
 * Lays out the run-tracking screen as a single column: a header with back button, title, status
 * line and running-cost line, then a map card, a row of three metric cards, and a wrapping group
 * of action buttons. The height of the enclosing BoxWithConstraintsScope drives two choices:
 * whether the column scrolls, and how tall the map card is. The state holders and callbacks passed
 * in are read here for the header text and metrics, and are handed on unchanged to
 * WhoCallerRunCardContent and WhoCallerRunFlowContent along with the receiver scope of their
 * container.
 */
/**
 * The map card height is always clamped between RUN_MAP_MIN_HEIGHT and this value, whatever the
 * available room.
 */
private val RUN_MAP_MAX_HEIGHT = 300.dp
private val RUN_MAP_MIN_HEIGHT = 160.dp
/**
 * Only used when the measured height is zero or negative; 280dp already lies inside the min and
 * max bounds, so it survives the clamp unchanged.
 */
private val RUN_MAP_DEFAULT_HEIGHT = 280.dp
/**
 * Height reserved for everything on the page other than the map: header, metrics row, actions,
 * padding and gaps.
 */
private val RUN_MAP_CHROME_HEIGHT = 260.dp
/**
 * Smallest height that fits the minimum map plus the reserved room: 160dp + 260dp = 420dp.
 */
private val RUN_FULL_PAGE_ROOM = RUN_MAP_MIN_HEIGHT + RUN_MAP_CHROME_HEIGHT
@Composable
private fun WhoCallerRunContent(
    scrollState: ScrollState,
    isTron: Boolean,
    onBack: () -> Unit,
    openedAtMs: Long,
    isRunning: MutableState<Boolean>,
    route: List<GpsCoordinate>,
    hasTrail: Boolean,
    realPlaces: List<RunMapPoint>,
    isPaused: MutableState<Boolean>,
    lastKnownCoordinate: MutableState<GpsCoordinate?>,
    isOnline: State<Boolean>,
    lastFix: Location?,
    currentSpeed: Float?,
    distanceKm: Float,
    calories: Int,
    elapsedSeconds: Long,
    onStart: () -> Unit,
    onPauseToggle: () -> Unit,
    onStop: () -> Unit,
    boxWithConstraints: BoxWithConstraintsScope
) {
    // Decide whether there is room for the whole page; when room is tight
    // the column scrolls instead.
    val availHeight = boxWithConstraints.maxHeight
    // For example, a maxHeight of 700dp gives a full page with no scrolling, while 400dp falls
    // below 420dp and switches the column to scrolling.
    val isFullPage = availHeight >= RUN_FULL_PAGE_ROOM

    // Map height: the room left after the surrounding chrome, kept within bounds.
    val expandableMapHeight = remember(availHeight) {
        // The raw value is cached per availHeight, and the clamp runs on every recomposition. For
        // example, 500dp gives 240dp, which stays as is; 700dp gives 440dp, clamped to 300dp;
        // 350dp gives 90dp, raised to 160dp.
        if (availHeight <= 0.dp) RUN_MAP_DEFAULT_HEIGHT else availHeight - RUN_MAP_CHROME_HEIGHT
    }.coerceIn(RUN_MAP_MIN_HEIGHT, RUN_MAP_MAX_HEIGHT)

    // Scrolling is added only when room is tight. The weighted spacer in the full-page branch
    // needs a bounded height, which a vertically scrolling column does not give. Padding comes
    // after the scroll modifier, so the padding scrolls along with the content.
    val screenColumnModifier = Modifier
        .fillMaxSize()
        .then(
            if (!isFullPage) Modifier.verticalScroll(scrollState) else Modifier
        )
        .padding(horizontal = 16.dp, vertical = 10.dp)

    // The 12dp spacing applies between every child, on top of the explicit spacers further down.
    Column(
        modifier = screenColumnModifier,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // ── Header ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip is applied before background, so the translucent surfaceVariant fill is drawn
            // as a 40dp circle.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            ) {
                backIcon()
            }
            Spacer(modifier = Modifier.width(12.dp))
            // Weight lets the title column take all the width left after the 40dp button and the
            // 12dp gap.
            Column(modifier = Modifier.weight(1f)) {
                // The Tron branch draws glowing text and a status badge. The other branch uses a
                // Material title inside a row.
                if (isTron) {
                    TronNeonText(
                        text = "WhoCaller Run",
                        color = TronGold,
                        glowColor = TronGoldBright,
                        style = TronType.displayName.copy(fontSize = 20.sp),
                        glowRadius = 12.dp
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    RunStatusBadge(text = "GPS RADAR", color = TronGold)
                    Spacer(modifier = Modifier.height(5.dp))
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "WhoCaller Run",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Surface(shape = AppShape.chip, color = Color(0xFF10B981).copy(alpha = 0.15f)) {
                        }
                    }
                }
                // Reading runActiveState.value here makes this screen recompose when the run
                // starts or stops, which swaps the subtitle.
                Text(
                    text = if (isRunning.value) "Active Outdoor Run • Live Map Tracking"
                    else "Outdoor GPS Workout & Trail Tracker",
                    style = if (isTron) TronType.body.copy(fontSize = 12.sp)
                    else MaterialTheme.typography.bodySmall,
                    color = if (isTron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The screen's open time is passed as the meter start, with a fixed feature key and
                // label. Its colour follows the same theme choice as the subtitle.
                PersonalRunningCostLine(
                    featureKey = "WHOCALLER_RUN",
                    label = "Run running",
                    startTimeMillis = openedAtMs,
                    color = if (isTron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // ── GPS Map Card ──
        // The map sits at a bounded height derived from the available room.
        val mapCardShape = if (isTron) TronCutShape(14.dp) else AppShape.card
        // Because expandableMapHeight is clamped, the card is always between 160dp and 300dp tall.
        val mapCardModifier = Modifier.fillMaxWidth().height(expandableMapHeight)

        Card(
            modifier = mapCardModifier,
            shape = mapCardShape,
            colors = CardDefaults.cardColors(
                containerColor = if (isTron) TronSurface else Color(0xFF0B132B)
            ),
            border = BorderStroke(
                1.2.dp,
                (if (isTron) TronGoldBright else Color(0xFF0071E3))
                    .copy(alpha = if (isTron) 0.55f else 0.4f)
            )
        ) {
            // The last argument is the Card's ColumnScope, so the content can use column-scoped
            // modifiers inside the card.
            WhoCallerRunScreenCardContent(
                isTron, route, hasTrail, route, isRunning,
                isPaused, lastKnownCoordinate, isOnline, lastKnownCoordinate, lastKnownCoordinate
            )
        }

        // ── Live Metrics Dashboard ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Locale.US keeps the decimal separator a point on every device. For example, 3.456
            // becomes "3.46".
            RunMetricCard(
                label = "DISTANCE",
                value = String.format(Locale.US, "%.2f", distanceKm),
                unit = "kilometers",
                accent = TronGold,
                textColor = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f)
            )
            RunMetricCard(
                label = "TIME",
                value = String.format(Locale.US, "%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60),
                unit = "duration",
                accent = TronHotWhite,
                textColor = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f)
            )
            // Each card has weight 1f, so the three cards split the row width equally after the
            // two 10dp gaps.
            RunMetricCard(
                label = "CALORIES",
                value = "$calories",
                unit = "kcal",
                accent = TronAmberBright,
                textColor = Color(0xFFEA580C),
                modifier = Modifier.weight(1f)
            )
        }

        // ── Bottom Actions ──
        // With enough room a flexible spacer pushes the actions to the bottom;
        // otherwise a small fixed gap is used.
        if (isFullPage) {
            // Takes all leftover height and pushes the actions to the bottom edge. This is only
            // valid because the column does not scroll in this branch.
            Spacer(modifier = Modifier.weight(1f))
        } else {
            Spacer(modifier = Modifier.height(12.dp))
        }
        // Wraps after at most two items per row, with 12dp between items in both directions. The
        // bottom padding keeps the last row off the screen edge.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            maxItemsInEachRow = 2
        ) {
            // The FlowRowScope receiver is passed in so the action items can use row-scoped
            // modifiers.
            RunControlButtons(isRunning, isPaused, isTron, onStart, onPauseToggle, onStop)
        }
    }
}

/*
 * Draws run controls for an outdoor run screen: a private status row with a colored dot and a
 * waypoint label, and a FlowRowScope extension that lays out the start, pause/resume and end
 * buttons. Both branch on an `active` flag, which picks themed Tron tokens and neon buttons, or
 * plain Material 3 buttons with literal colors. The button composable only reads `isRunning` and
 * `isPaused` and forwards every click to a callback, so the caller must update those states for
 * the layout to change.
 */
// Status row beside the run title: a colored dot and the waypoint count.
@Composable
private fun WaypointStatusRow(
    active: Boolean,
    isRunning: Boolean,
    isPaused: Boolean,
    waypointsCount: Int
) {
    // The dot color depends on both flags, but the label depends only on `isRunning`, so a paused
    // run with 12 waypoints shows the amber dot next to "12 Waypoints".
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Status dot: green while running, amber otherwise
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(
                    if (isRunning && !isPaused) {
                        // The inactive literal here is the same one used for the inactive start
                        // button's container, so the dot and that button match.
                        if (active) TronOnline else Color(0xFF10B981)
                    } else {
                        // This branch covers both an idle screen and a paused run.
                        if (active) TronAmber else Color(0xFFF59E0B)
                    }
                )
        )
        Spacer(Modifier.width(6.dp))
        // "Ready" appears whenever `isRunning` is false, even if `isPaused` is still true; the
        // count is printed as given, so 0 reads "0 Waypoints".
        Text(
            if (isRunning) "$waypointsCount Waypoints" else "Ready",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Row of run control buttons: start before a run, pause/resume and end during one.
@Composable
fun androidx.compose.foundation.layout.FlowRowScope.RunControlButtons(
    isRunning: androidx.compose.runtime.MutableState<Boolean>,
    isPaused: androidx.compose.runtime.MutableState<Boolean>,
    active: Boolean,
    onStartRun: () -> Unit,
    onPauseRun: () -> Unit,
    onStopRun: () -> Unit
) {
    // Reading `.value` during composition makes this recompose when the caller flips the state.
    if (!isRunning.value) {
        if (active) {
            // Full width rather than weight, so inside the FlowRow the start button takes a whole
            // line.
            TronNeonButton(
                label = "Start Outdoor Run",
                icon = Icons.Default.PlayArrow,
                onClick = onStartRun,
                color = TronGold,
                modifier = Modifier.fillMaxWidth().height(54.dp)
            )
        } else {
            androidx.compose.material3.Button(
                onClick = onStartRun,
                shape = AppShape.cut(26.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF10B981)
                ),
                contentPadding = AppTokens.Button.contentPaddingCompact,
                modifier = Modifier.fillMaxWidth().height(54.dp)
            ) {
                Text("Start Outdoor Run", fontWeight = FontWeight.Bold)
            }
        }
    } else {
        // While running, two buttons each take `weight(1f)`, so they split the row width in half.
        if (active) {
            // One callback serves both Pause and Resume; only the label and icon flip, so
            // `onPauseRun` must toggle `isPaused` itself.
            TronNeonButton(
                label = if (isPaused.value) "Resume" else "Pause",
                icon = if (isPaused.value) Icons.Default.PlayArrow else Icons.Default.Pause,
                onClick = onPauseRun,
                color = TronGoldBright,
                modifier = Modifier.weight(1f).height(54.dp)
            )
        } else {
            // The outlined variant keeps default colors, unlike the filled start and end buttons.
            androidx.compose.material3.OutlinedButton(
                onClick = onPauseRun,
                shape = AppShape.cut(26.dp),
                contentPadding = AppTokens.Button.contentPaddingCompact,
                modifier = Modifier.weight(1f).height(54.dp)
            ) {
                // The content description is null because the text beside the icon already labels
                // the button.
                TronIcon(if (isPaused.value) Icons.Default.PlayArrow else Icons.Default.Pause, null)
                Spacer(Modifier.width(6.dp))
                // `maxLines = 1` keeps the label from wrapping inside a half-width button.
                Text(if (isPaused.value) "Resume" else "Pause", fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }

        // End Run is shown whether or not the run is paused.
        if (active) {
            TronNeonButton(
                label = "End Run",
                icon = Icons.Default.Stop,
                onClick = onStopRun,
                color = TronRed,
                modifier = Modifier.weight(1f).height(54.dp)
            )
        } else {
            // The inactive end button uses a literal container color instead of the `TronRed`
            // token.
            androidx.compose.material3.Button(
                onClick = onStopRun,
                shape = AppShape.cut(26.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFEF4444)
                ),
                contentPadding = AppTokens.Button.contentPaddingCompact,
                modifier = Modifier.weight(1f).height(54.dp)
            ) {
                // Icon, spacer and text follow the same layout as the inactive pause button, so
                // both halves line up.
                TronIcon(Icons.Default.Stop, null)
                Spacer(Modifier.width(6.dp))
                Text("End Run", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/*
 * Builds a location-services prompt from small composables, plus a run-summary dialog. Each prompt
 * piece receives the same gpsDisabled flag, which picks Tron-styled or Material-styled rendering.
 * The settings button and the dismiss button each set a shared MutableState<Boolean> to false.
 * RunSummaryDialog gathers the context, the theme flag and a body modifier, then hands them to the
 * slots of TronConsoleAlertDialog.
 */
// Maximum height of the scrollable summary body outside the Tron theme.
private val BODY_SCROLL_CEILING = 420.dp

/**
 * When gpsDisabled is true, the icon uses TronAmberBright and the label is glowing neon text. When
 * it is false, the icon uses a fixed literal colour and the label is a plain bold Text.
 */
@Composable fun gpsStatusRow(gpsDisabled: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TronIcon(
            Icons.Default.GpsOff,
            null,
            tint = if (gpsDisabled) TronAmberBright else Color(0xFFF59E0B)
        )
        Spacer(Modifier.width(8.dp))
        if (gpsDisabled) {
            TronNeonText(
                text = "Turn On Location Services",
                color = TronGold,
                glowColor = TronGoldBright,
                style = TronType.displayName.copy(fontSize = 16.sp),
                glowRadius = 10.dp
            )
        } else {
            Text("Turn On Location Services", fontWeight = FontWeight.Bold)
        }
    }
}
/**
 * Only the text style depends on gpsDisabled; the message wording is the same in both cases.
 */
@Composable fun gpsDisabledMessage(gpsDisabled: Boolean) {
    Text(
        text = "GPS Location services are currently disabled on your phone. Please turn them on in device settings to detect your outdoor running route.",
        style = if (gpsDisabled) TronType.body.copy(fontSize = 13.sp) else MaterialTheme.typography.bodyMedium
    )
}
/**
 * Clicking delegates to openLocationSettings, so closing the prompt and launching settings always
 * happen together. The flag also picks a cut shape or a pill shape, and upper-case or title-case
 * wording.
 */
@Composable fun locationSettingsButton(context: Context, gpsDisabled: Boolean, showGpsPromptState: MutableState<Boolean>) {
    Button(
        onClick = { openLocationSettings(context, showGpsPromptState) },
        shape = if (gpsDisabled) TronCutShape(10.dp) else AppShape.pill
    ) {
        Text(
            text = if (gpsDisabled) "OPEN LOCATION SETTINGS" else "Open Location Settings",
            style = if (gpsDisabled) TronType.hudLabel.copy(fontSize = 13.sp) else MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
            maxLines = 1
        )
    }
}
private fun openLocationSettings(context: Context, state: MutableState<Boolean>) {
    // The state is cleared before startActivity, so the prompt is already marked closed even if
    // launching the settings screen throws.
    state.value = false
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context that is
    // not an Activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}
/**
 * Only clears the shared state and launches nothing. In the Tron theme the text is TronGold at 60%
 * alpha. Otherwise Color.Unspecified lets Text resolve its colour from the style or the
 * surrounding content, while the TronType hudLabel style applies in both themes.
 */
@Composable fun dismissGpsPrompt(showGpsPromptState: MutableState<Boolean>) {
    TextButton({ showGpsPromptState.value = false }) {
        Text(
            text = "DISMISS",
            color = if (WhoCallerThemeStyle.isTron()) TronGold.copy(alpha = 0.6f) else Color.Unspecified,
            style = TronType.hudLabel.copy(
                fontSize = 12.sp,
                letterSpacing = 1.5.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

/**
 * By default the body is runSummaryText(snapshot, gpsDisabled). Callers may pass other content,
 * which is wrapped by bodyModifier inside runSummaryBody.
 */
@Composable fun RunSummaryDialog(snapshot: CompletedRunSnapshot, gpsDisabled: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit = { RunSummaryDialogBody(snapshot, gpsDisabled) }) {
    val context = LocalContext.current
    val isTron = WhoCallerThemeStyle.isTron()
    val scrollState = rememberScrollState()
    // In the Tron theme the body gets no size limit. Otherwise it is capped at BODY_SCROLL_CEILING
    // (420.dp) and scrolls once it is taller, for example a 600.dp body shows 420.dp and scrolls
    // the remaining 180.dp.
    val bodyModifier = if (isTron) {
        Modifier
    } else {
        Modifier
            .heightIn(max = BODY_SCROLL_CEILING)
            .verticalScroll(scrollState)
    }

    // The subtitle is always "RUN SUMMARY". The confirm button, the dismiss button and the
    // dialog's own dismissal all receive the same onDismiss.
    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { RunSummaryDialogActions(context, snapshot, isTron, onDismiss) },
        dismissButton = { RunSummaryDialogCloseButton(onDismiss) },
        title = { RunSummaryDialogHeader(isTron) },
        text = { RunSummaryDialogContent(bodyModifier, isTron, content, snapshot) },
        headerTitle = "RUN SUMMARY"
    )
}

/*
 * Builds the parts of the completed-run summary dialog: a header, a body that shows the route map,
 * a row of actions, and a close button. Every part except the close button takes a tronStyle flag
 * that switches between the neon Tron look and plain Material styling. The action row either
 * exports the snapshot as an image or calls back to the caller, and reports each outcome through
 * console notifications. The parts share no state; the caller supplies the context, snapshot and
 * callbacks.
 */
// Content slots of the run summary dialog.

@Composable
private fun RunSummaryDialogBody(snapshot: CompletedRunSnapshot, tronStyle: Boolean) {
    // The body is only the route map, drawn with the same snapshot and style flag.
    RunSummaryRouteMap(snapshot, tronStyle)
}

/**
 * Both buttons use the same shape rule: a cut-corner shape in Tron style and a pill otherwise.
 */
@Composable
private fun RunSummaryDialogActions(
    context: Context,
    snapshot: CompletedRunSnapshot,
    tronStyle: Boolean,
    onSaveToHealthLog: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = {
                if (exportRunSnapshotToGallery(context, snapshot)) {
                    TronConsoleNotifier.notify(context, "\ud83d\udcf8 Run screenshot saved to Photos Gallery!")
                } else {
                    TronConsoleNotifier.notify(context, "Failed to export image")
                }
            },
            shape = if (tronStyle) TronCutShape(10.dp) else AppShape.pill,
        ) {
            TronIcon(Icons.Default.PhotoCamera, null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            // Destructuring a Pair lets one branch pick both the typography and the label casing,
            // so the two always match the chosen style.
            val (style, label) = if (tronStyle) {
                TronType.hudLabel.copy(fontSize = 13.sp) to "SAVE SCREENSHOT"
            } else {
                MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold) to "Save Screenshot"
            }
            Text(label, maxLines = 1, style = style)
        }
        // The notification is shown before onSaveToHealthLog runs, so it appears whatever the
        // callback then does.
        Button(
            onClick = {
                TronConsoleNotifier.notify(context, "Run workout logged to Health History!")
                onSaveToHealthLog()
            },
            shape = if (tronStyle) TronCutShape(10.dp) else AppShape.pill,
        ) {
            val (style, label) = if (tronStyle) {
                TronType.hudLabel.copy(fontSize = 13.sp) to "SAVE TO HEALTH LOG"
            } else {
                MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold) to "Save to Health Log"
            }
            Text(label, maxLines = 1, style = style)
        }
    }
}

@Composable
private fun RunSummaryDialogCloseButton(onDismiss: () -> Unit) {
    // Dismissal is left entirely to the caller's onDismiss.
    TextButton(onClick = onDismiss) {
        Text("Close")
    }
}

@Composable
private fun RunSummaryDialogHeader(tronStyle: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // In Tron style the check icon uses TronGold; otherwise it uses a fixed color literal.
        TronIcon(
            Icons.Default.CheckCircle,
            null,
            tint = if (tronStyle) TronGold else Color(0xFF10B981),
        )
        Spacer(Modifier.width(8.dp))
        // Tron style renders the title as glowing neon text at 17sp, and the plain style uses bold
        // text.
        if (tronStyle) {
            TronNeonText(
                "Run Completed!",
                color = TronGold,
                glowColor = TronGoldBright,
                style = TronType.displayName.copy(fontSize = 17.sp),
                glowRadius = 10.dp,
            )
        } else {
            Text("Run Completed!", fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Builds the body of a run summary dialog: one column holding a caption, a fixed-height card that
 * hosts a caller-supplied route map with a label overlaid in its bottom-right corner, and a row of
 * distance, time and calorie readouts taken from a CompletedRunSnapshot. The tronStyle flag is
 * checked at each element and switches it between the Tron theme components and plain Material3
 * text, cards and surfaces. The composable keeps no state, so it redraws from its parameters
 * alone, and the caller decides what routeMap draws.
 */
// Body of the run summary dialog, which lays out the route map snapshot
// and the distance, time and calories readouts.
@Composable
fun RunSummaryDialogContent(
    modifier: Modifier,
    tronStyle: Boolean,
    routeMap: @Composable () -> Unit,
    snapshot: CompletedRunSnapshot
) {
    // The caller's modifier is chained after fillMaxWidth, so the column starts at full width and
    // the caller's modifiers apply inside that, while spacedBy puts 12dp between the caption, the
    // map card and the stats row.
    Column(
        modifier = Modifier.fillMaxWidth().then(modifier),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
                // The caption's colour and type follow the same switch as the rest of the dialog:
                // the secondary Tron text colour at 12sp, or the Material onSurfaceVariant colour
                // with bodySmall.
                Text(
                    text = "Here is your completed route map snapshot with Start and Finish markers:",
                    color = if (tronStyle) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = if (tronStyle) TronType.body.copy(fontSize = 12.sp) else MaterialTheme.typography.bodySmall
                )

                // The fixed 230dp height gives the routeMap slot a bounded area however much space
                // the dialog has, and shape, container colour and border all change with
                // tronStyle.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(230.dp),
                    shape = if (tronStyle) TronCutShape(14.dp) else AppShape.card,
                    colors = CardDefaults.cardColors(
                        containerColor = if (tronStyle) TronSurface else Color(0xFF0B132B)
                    ),
                    border = BorderStroke(
                        1.2.dp,
                        if (tronStyle) TronGoldBright.copy(alpha = 0.55f) else Color(0xFF0071E3).copy(alpha = 0.5f)
                    )
                ) {
                    // This Box stacks its children in order, so routeMap is drawn first and the
                    // label drawn after it sits on top of the map.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .then(
                                if (tronStyle) {
                                    // The radiant plate decoration is added only in Tron style,
                                    // with the same 14dp corner as the card's cut shape so the two
                                    // outlines line up.
                                    Modifier.tronRadiantPlate(
                                        radius = 14.dp,
                                        backgroundColor = Color(0xFF0B132B)
                                    )
                                } else {
                                    // Modifier on its own adds nothing to the chain, so in the
                                    // plain style the Box is left undecorated.
                                    Modifier
                                }
                            )
                    ) {
                        // The route map is composed here as given; any sizing or markers come from
                        // the lambda the caller passes in.
                        routeMap()

                        if (tronStyle) {
                            // The order of the modifiers matters here: align pins the label to the
                            // bottom-right corner, the first 8dp padding keeps the chamfered plate
                            // off the card edge, and the padding after TronChamferSurface insets
                            // the text inside the plate rather than around it.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(8.dp)
                                    .then(
                                        TronChamferSurface(
                                            chamfer = 8.dp,
                                            fill = Color(0xFF05070F).copy(alpha = 0.86f),
                                            stroke = TronGoldBright.copy(alpha = 0.7f),
                                            strokeWidth = 1.dp,
                                            glow = TronGold.copy(alpha = 0.2f),
                                            glowWidth = 3.dp,
                                        )
                                    )
                                    .padding(horizontal = 8.dp, vertical = 5.dp)
                            ) {
                                // The label is drawn in gold with a brighter gold as its second
                                // colour and an 8dp glow, the same glow radius the stats readouts
                                // use.
                                TronNeonText(
                                    "Route Map Snapshot",
                                    color = TronGold,
                                    glowColor = TronGoldBright,
                                    style = TronType.hudLabel,
                                    glowRadius = 8.dp
                                )
                            }
                        } else {
                            // The plain-style overlay is a black surface at 80% opacity, so the
                            // white 10sp label stays readable over any map colours underneath.
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(8.dp),
                                color = Color.Black.copy(alpha = 0.8f),
                                shape = if (tronStyle) TronCutShape(10.dp) else AppShape.pill
                            ) {
                                Text(
                                    text = "Route Map Snapshot",
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp)
                                )
                            }
                        }
                    }
                }

                // Stats Summary Details
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.Top
                ) {
                    // Both branches lay out the same three columns in the same order, distance,
                    // time, calories, so a change to one readout should be made in both branches
                    // to keep the two styles in step.
                    if (tronStyle) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            TronHudCaption("DISTANCE", color = TronTextSecondary)
                            // Metres are divided by 1000f and shown with two decimals, so 5234
                            // becomes "5.23 km"; Locale.US keeps the decimal point a dot whatever
                            // the device locale is.
                            TronNeonText(
                                text = String.format(Locale.US, "%.2f km", snapshot.distanceMeters / 1000f),
                                color = TronGold,
                                glowColor = TronGoldBright,
                                style = TronType.displayNumber.copy(fontSize = 16.sp),
                                glowRadius = 8.dp
                            )
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            TronHudCaption("TIME", color = TronTextSecondary)
                            // Minutes come from integer division and seconds from the remainder,
                            // with %02d padding each to two digits: 3725 seconds gives 62 and 5,
                            // shown as "62:05". Minutes are never folded into hours.
                            TronNeonText(
                                text = String.format(Locale.US, "%02d:%02d", snapshot.durationSeconds / 60, snapshot.durationSeconds % 60),
                                color = TronHotWhite,
                                glowColor = TronGoldBright,
                                style = TronType.displayNumber.copy(fontSize = 16.sp),
                                glowRadius = 8.dp
                            )
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            TronHudCaption("CALORIES", color = TronTextSecondary)
                            // Calories are put into the string exactly as the snapshot holds them,
                            // with no rounding or formatting, followed by " kcal".
                            TronNeonText(
                                text = "${snapshot.calories} kcal",
                                color = TronAmberBright,
                                glowColor = TronAmber,
                                style = TronType.displayNumber.copy(fontSize = 16.sp),
                                glowRadius = 8.dp
                            )
                        }
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("DISTANCE", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
                            // This is the same distance formula as the Tron branch, shown in the
                            // theme's primary colour instead of neon gold.
                            Text(text = String.format(Locale.US, "%.2f km", snapshot.distanceMeters / 1000f), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("TIME", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
                            // This uses the same minutes-and-seconds split as the Tron branch and,
                            // unlike the other two readouts, sets no colour, so it takes the
                            // default text colour.
                            Text(text = String.format(Locale.US, "%02d:%02d", snapshot.durationSeconds / 60, snapshot.durationSeconds % 60), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("CALORIES", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
                            // The fixed orange colour is used for calories in the plain style,
                            // taking the place of the amber pair used in Tron style.
                            Text(text = "${snapshot.calories} kcal", color = Color(0xFFEA580C), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        }
                    }
                }

    }
}

/*
 * Draws parts of a finished-run summary: a route map that is not live, a status badge with a
 * pulsing dot, and metric cards showing a label, a value and an optional unit. Each part checks
 * WhoCallerThemeStyle.isTron(), using chamfered or radiant surfaces and neon text in that style and
 * Material3 Card and Text otherwise. RunMetricCard picks the layout: the Tron path measures its
 * width with BoxWithConstraints and passes a compact flag to RunMetricCardBoxContent, while the
 * other path places RunMetricCardContent inside a Card.
 */
@Composable
private fun RunSummaryRouteMap(snapshot: CompletedRunSnapshot, highlighted: Boolean) {
    // The marker coordinate is the snapshot's first point turned into a GpsCoordinate, so an empty
    // coordinate list gives a null marker. The extra 8dp inset is added only in the Tron style.
    RunRouteMap(
        coordinates = snapshot.coordinates,
        live = false,
        current = snapshot.coordinates.firstOrNull()?.let { GpsCoordinate(it.lat, it.lng) },
        online = highlighted,
        modifier = Modifier
            .fillMaxSize()
            .then(if (WhoCallerThemeStyle.isTron()) Modifier.padding(8.dp) else Modifier)
    )
}

@Composable
private fun RunStatusBadge(text: String, color: Color, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then the chamfer surface, then the padding, so the
    // surface and its border wrap the padded content. The border uses the given color at 80% alpha
    // and the glow at 22%.
    Box(
        modifier = modifier
            .then(
                TronChamferSurface(
                    chamfer = 8.dp,
                    fill = Color(0xFF05070F).copy(alpha = 0.86f),
                    stroke = color.copy(alpha = 0.80f),
                    strokeWidth = 1.dp,
                    glow = color.copy(alpha = 0.22f),
                    glowWidth = 3.dp
                )
            )
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TronPulseIndicator(
                modifier = Modifier.size(9.dp),
                color = color
            )
            // The 6dp gap keeps the 9dp pulse dot apart from the caption.
            Spacer(modifier = Modifier.width(6.dp))
            TronNeonText(
                text = text,
                color = TronText,
                glowColor = color,
                style = TronType.hudCaption,
                glowRadius = 6.dp
            )
        }
    }
}

@Composable
private fun RunMetricCard(
    label: String,
    value: String,
    unit: String,
    accent: Color,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    if (WhoCallerThemeStyle.isTron()) {
        BoxWithConstraints(
            modifier = modifier.then(
                Modifier.tronRadiantPlate(12.dp, TronSurface.copy(alpha = 0.93f))
            )
        ) {
            // The cutoff is 104dp. A 96dp-wide card is compact, with 12/10dp padding and 15sp/11sp
            // text; a 120dp card uses 14/12dp and 17sp/12sp.
            val compact = maxWidth < 104.dp
            RunMetricCardBoxContent(label, value, unit, accent, compact)
        }
    } else {
        // In this branch textColor colours the value and accent is not used; the Tron branch does
        // the reverse.
        Card(
            modifier = modifier,
            shape = AppShape.card,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            RunMetricCardContent(label, value, unit, textColor)
        }
    }
}

/**
 * The ColumnScope receiver means this can only be called from column content, such as the Card's
 * content lambda.
 */
@Composable
private fun ColumnScope.RunMetricCardContent(
    label: String,
    value: String,
    unit: String,
    textColor: Color
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Bottom alignment makes the smaller unit text sit level with the bottom of the larger
        // value.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                fontSize = 16.sp,
                color = textColor,
                fontWeight = FontWeight.Black
            )
            // A blank unit drops both the unit text and its 4dp spacer, so the value stays flush.
            if (unit.isNotBlank()) {
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = unit,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.RunMetricCardBoxContent(
    label: String,
    value: String,
    unit: String,
    accent: Color,
    compact: Boolean
) {
    // titleSize only affects the plain Text value branch, because the Tron branch takes its size
    // from TronType.displayNumber. metaSize sizes the plain label and the unit text in both styles.
    val titleSize = if (compact) 15.sp else 17.sp
    val metaSize = if (compact) 11.sp else 12.sp
    Column(
        modifier = Modifier.padding(horizontal = if (compact) 12.dp else 14.dp, vertical = if (compact) 10.dp else 12.dp)
    ) {
        // The style is checked again here, so the label is neon text in the Tron style and plain
        // Material text otherwise.
        if (WhoCallerThemeStyle.isTron()) {
            TronNeonText(
                text = label,
                color = TronText,
                style = TronType.hudLabel,
                glowColor = accent,
                glowRadius = 4.dp
            )
        } else {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = metaSize,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // In the Tron style the value keeps TronText as its colour and shows accent only as a
            // 7dp glow; the plain branch colours the value text itself with accent.
            if (WhoCallerThemeStyle.isTron()) {
                TronNeonText(
                    text = value,
                    color = TronText,
                    style = TronType.displayNumber,
                    glowColor = accent,
                    glowRadius = 7.dp
                )
            } else {
                Text(
                    text = value,
                    color = accent,
                    fontSize = titleSize,
                    fontWeight = FontWeight.Black
                )
            }
            // The unit is always plain Text in onSurfaceVariant, even in the Tron style, so it
            // never glows.
            if (unit.isNotBlank()) {
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = unit,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = metaSize,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/*
 * Two composable bodies draw the same run metric card (a title, a large value and a caption) in
 * two looks: plain Material text, or the Tron style that sizes its labels to the card width. The
 * fitted variant must run inside a BoxWithConstraints, because its fitting width comes from that
 * scope's maxWidth.
 */
// Plain metric card body: a title, a value and a caption in a centred column.
@Composable
private fun ColumnScope.RunMetricCardBody(
    title: String,
    value: String,
    valueColor: Color,
    caption: String,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        // The 4dp gap separates only the title from the value. The caption sits directly under the
        // value.
        Spacer(Modifier.height(4.dp))
        Text(
            text = value,
            color = valueColor,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
        )
    }
}

// Tron metric card body: fits title and value to the available width, then draws them as neon text.
@Composable
private fun BoxWithConstraintsScope.RunMetricCardFitted(
    title: String,
    value: String,
    valueColor: Color,
    caption: String,
) {
    val fitWidth = (maxWidth - 20.dp).coerceAtLeast(24.dp)
    val titleStyle =
        TronFittedLabel(
            title,
            TronType.hudCaption,
            fitWidth,
        )
    // The value's fitting starts from displayNumber forced to 22sp, not the theme's own size.
    val valueStyle =
        TronFittedLabel(
            value,
            TronType.displayNumber.copy(fontSize = 22.sp),
            fitWidth,
        )
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title always glows gold, whatever valueColor is.
        TronNeonText(
            text = title,
            color = TronGoldBright,
            glowColor = TronGold,
            style = titleStyle,
            glowRadius = 6.dp,
        )
        Spacer(Modifier.height(4.dp))
        // The glow reuses valueColor, so the halo always matches the number's colour.
        TronNeonText(
            text = value,
            color = valueColor,
            glowColor = valueColor,
            style = valueStyle,
            glowRadius = 10.dp,
        )
        // The caption gets no fitted style, unlike the title and value.
        TronHudCaption(caption, color = TronTextSecondary)
    }
}

/*
 * Shows a run's GPS route in an embedded osmdroid MapView and picks a starting coordinate from the
 * last known location. The composable converts coordinates to RunMapPoint, creates the view
 * through RunMapMap, keeps it in mapRef, and redraws the trail from one effect keyed on points,
 * live mode, size, a render tick and connectivity. startRunLogic tries location providers in order
 * and hands the result, or null, to its callback.
 */
// Draws the run route on a map view and redraws it when the points, size or mode change.
@Composable
private fun RunRouteMap(
    coordinates: List<GpsCoordinate>,
    live: Boolean,
    current: GpsCoordinate?,
    online: Boolean,
    modifier: Modifier = Modifier,
    useLocalTiles: Boolean = true,
) {
    val points = remember(coordinates) {
        coordinates.map { RunMapPoint(it.lat, it.lng) }
    }
    val latestPoint = remember(current) {
        current?.let { RunMapPoint(it.lat, it.lng) }
    }
    // Created once and kept across recompositions, so every renderTrail call receives the same
    // state object.
    val renderState = remember { RunMapRenderState() }
    val mapRef = remember { mutableStateOf<MapView?>(null) }
    val size = remember { mutableStateOf(IntSize.Zero) }
    val renderTick = remember { mutableIntStateOf(0) }

    // Keyed on Unit, so cleanup runs only when the composable leaves, and it receives whichever
    // view mapRef last held.
    DisposableEffect(Unit) {
        RunRouteMapReleaser(mapRef)
    }

    // Keyed on online and useLocalTiles, so the factory lambda is rebuilt only when one of those
    // changes.
    val showMap = remember(online, useLocalTiles) {
        { ctx: Context ->
            val map = RunMapMap.createMapView(ctx, online, useLocalTiles)
            mapRef.value = map
            // Bump the tick once the view is attached so the trail gets drawn.
            map.post {
                renderTick.intValue += 1
            }
            map
        }
    }

    AndroidView(factory = showMap, modifier = modifier.onSizeChanged { size.value = it })

    LaunchedEffect(points, live, size.value, renderTick.intValue, online) {
        // If the effect runs before the factory has stored the view, it exits; the tick bump
        // posted at creation relaunches it afterwards.
        val map = mapRef.value ?: return@LaunchedEffect
        map.setUseDataConnection(online)
        RunMapMap.renderTrail(map, points, live, renderState, latestPoint)
    }
}

private fun startRunLogic(context: Context, lm: LocationManager?, onStart: (GpsCoordinate?) -> Unit) {
    // A SecurityException, as when location permission is missing, is logged and treated as no
    // fix.
    val location = try {
        // GPS is tried first, then network, then passive, and the first non-null fix wins; a null
        // lm yields null directly.
        lm?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: lm?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: lm?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
    } catch (e: SecurityException) {
        SafeLog.w("WhoCallerRun", "The last known place could not be read", e)
        null
    }
    val seed = location?.let {
        GpsCoordinate(it.latitude, it.longitude, it.altitude)
    }
    // Always called, with null when no fix was found, so callers must handle a missing seed.
    onStart(seed)
}

/*
 * Renders a finished run as a square PNG image and stores it in the device's shared image
 * collection. exportRunSnapshotToGallery paints onto a 1080-pixel canvas in a fixed order:
 * background and grid, title and timestamp, a projected route with start and end markers, then a
 * metrics panel. It then hands the bitmap to saveBitmapToMediaStore. That helper inserts a
 * MediaStore row, streams the PNG into it, and on Android 10 and later clears the pending flag.
 * Each step reports success as a Boolean.
 */
/**
 * Side length in pixels of the square export; the hard-coded positions below, such as the route
 * centre at 540,510 and the panel text at y 935, assume this value.
 */
private const val RouteExportSize = 1080

/**
 * Later draws cover earlier ones, so the layer order matters; the result is whatever
 * saveBitmapToMediaStore returns.
 */
private fun exportRunSnapshotToGallery(context: Context, snapshot: CompletedRunSnapshot): Boolean {
    val size = RouteExportSize
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // 1. Draw navy-blue background
    val bgPaint = Paint().apply { color = android.graphics.Color.parseColor("#0B132B") }
    canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), bgPaint)

    // Draw subtle grid
    val gridPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#1C2A4A")
        strokeWidth = 2f
    }
    // Lines run every 90 pixels from 0 through 1080 inclusive, which gives 13 lines each way, the
    // last on the far edge.
    for (x in 0..size step 90) {
        canvas.drawLine(x.toFloat(), 0f, x.toFloat(), size.toFloat(), gridPaint)
    }
    for (y in 0..size step 90) {
        canvas.drawLine(0f, y.toFloat(), size.toFloat(), y.toFloat(), gridPaint)
    }

    // 2. Draw Date & Title
    val titlePaint = Paint().apply {
        color = android.graphics.Color.WHITE
        textSize = 48f
        isFakeBoldText = true
        isAntiAlias = true
    }
    canvas.drawText("WhoCaller Run • Route Snapshot", 60f, 95f, titlePaint)

    val datePaint = Paint().apply {
        color = android.graphics.Color.parseColor("#94A3B8")
        textSize = 28f
        isAntiAlias = true
    }
    // Locale.US keeps month abbreviations and AM/PM markers in English whatever the device
    // language; the formatter uses the default time zone.
    val dateFormat = SimpleDateFormat("MMM dd, yyyy • hh:mm a", Locale.US)
    canvas.drawText(dateFormat.format(Date(snapshot.timestamp)), 60f, 140f, datePaint)

    // 3. Draw Stylized Route Path
    if (snapshot.coordinates.isNotEmpty()) {
        val minLat = snapshot.coordinates.minOf { it.lat }
        val maxLat = snapshot.coordinates.maxOf { it.lat }
        val minLng = snapshot.coordinates.minOf { it.lng }
        val maxLng = snapshot.coordinates.maxOf { it.lng }

        val centerLat = (minLat + maxLat) / 2.0
        val centerLng = (minLng + maxLng) / 2.0
        // A 0.0006-degree floor keeps a stationary run from dividing by zero; all its points land
        // on the centre.
        val spanLat = (maxLat - minLat).coerceAtLeast(0.0006)
        val spanLng = (maxLng - minLng).coerceAtLeast(0.0006)

        // Scale the larger span of the route to fit the exported area
        val routeWidth = size - 120
        val routeHeight = 660
        val padding = 1.35 // 35% padding around the route
        val effectiveSpanLat = spanLat * padding
        val effectiveSpanLng = spanLng * padding
        // Both axes share one divisor but different pixel extents, 960 for longitude and 660 for
        // latitude. For example, with spans of 0.01 lng and 0.005 lat, spanValue is 0.0135. The
        // east edge, 0.005 from centre, maps to 540 + 0.370 × 960 ≈ 895.6.
        val spanValue = maxOf(effectiveSpanLat, effectiveSpanLng, 0.0006)

        val scaledPoints = snapshot.coordinates.map {
            val x = 540f + ((it.lng - centerLng) / spanValue).toFloat() * routeWidth
            // The latitude term is subtracted because canvas y grows downward, so north appears
            // up.
            val y = 510f - ((it.lat - centerLat) / spanValue).toFloat() * routeHeight
            PointF(x, y)
        }

        // Draw route glow
        val glowPaint = Paint().apply {
            color = android.graphics.Color.parseColor("#5500E5FF")
            strokeWidth = 26f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            isAntiAlias = true
        }
        val corePaint = Paint().apply {
            color = android.graphics.Color.parseColor("#0071E3")
            strokeWidth = 12f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            isAntiAlias = true
        }

        // A single point draws no line, only the two overlapping markers.
        if (scaledPoints.size >= 2) {
            val routePath = Path().apply {
                moveTo(scaledPoints.first().x, scaledPoints.first().y)
                for (i in 1 until scaledPoints.size) {
                    lineTo(scaledPoints[i].x, scaledPoints[i].y)
                }
            }
            // The wide translucent glow goes down first so the narrower core stroke sits on top.
            canvas.drawPath(routePath, glowPaint)
            canvas.drawPath(routePath, corePaint)
        }

        // Draw START and END markers
        val markerFillPaint = Paint().apply { isAntiAlias = true }
        // This white fill, drawn at radius 9 over a radius-22 coloured disc, leaves a 13-pixel
        // coloured ring.
        val markerStrokePaint = Paint().apply {
            color = android.graphics.Color.WHITE
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        // Start green marker
        markerFillPaint.color = android.graphics.Color.parseColor("#10B981")
        canvas.drawCircle(scaledPoints.first().x, scaledPoints.first().y, 22f, markerFillPaint)
        canvas.drawCircle(scaledPoints.first().x, scaledPoints.first().y, 9f, markerStrokePaint)

        // End red marker
        markerFillPaint.color = android.graphics.Color.parseColor("#EF4444")
        canvas.drawCircle(scaledPoints.last().x, scaledPoints.last().y, 22f, markerFillPaint)
        canvas.drawCircle(scaledPoints.last().x, scaledPoints.last().y, 9f, markerStrokePaint)
    }

    // 4. Draw Metrics Dashboard Rect
    val dashRect = RectF(60f, 880f, size - 60f, size - 60f)
    val dashBgPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#1E293B")
        isAntiAlias = true
    }
    canvas.drawRoundRect(dashRect, 28f, 28f, dashBgPaint)

    val labelPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#94A3B8")
        textSize = 24f
        isAntiAlias = true
    }
    val valuePaint = Paint().apply {
        color = android.graphics.Color.WHITE
        textSize = 38f
        isFakeBoldText = true
        isAntiAlias = true
    }

    // Dividing by 1000f keeps the fraction; %.2f rounds it, so 5234 m becomes "5.23 km".
    val distKm = snapshot.distanceMeters / 1000f
    val distStr = String.format(Locale.US, "%.2f km", distKm)
    // Minutes are not capped at 59, so 3725 seconds gives 62 and 5, shown as "62:05".
    val durMins = snapshot.durationSeconds / 60
    val durSecs = snapshot.durationSeconds % 60
    val durStr = String.format(Locale.US, "%02d:%02d", durMins, durSecs)
    val calStr = "${snapshot.calories} kcal"

    // Draw Distance Column
    canvas.drawText("DISTANCE", 100f, 935f, labelPaint)
    canvas.drawText(distStr, 100f, 985f, valuePaint)

    // Draw Duration Column
    canvas.drawText("DURATION", 440f, 935f, labelPaint)
    canvas.drawText(durStr, 440f, 985f, valuePaint)

    // Draw Calories Column
    canvas.drawText("CALORIES", 760f, 935f, labelPaint)
    canvas.drawText(calStr, 760f, 985f, valuePaint)

    // 5. Save bitmap to MediaStore Gallery
    return saveBitmapToMediaStore(context, bitmap)
}

private fun saveBitmapToMediaStore(context: Context, bitmap: Bitmap): Boolean {
    // The millisecond timestamp gives repeated exports distinct names.
    val filename = "WhoCaller_Run_${System.currentTimeMillis()}.png"
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, filename)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH and IS_PENDING exist only from API 29; the pending flag keeps the row
        // hidden from other apps until writing finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/WhoCaller")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }

    val resolver = context.contentResolver
    // If insert returns null, the function returns false before any stream is opened.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: return false

    try {
        // use closes the stream even when compress throws; any exception is logged and reported as
        // false.
        resolver.openOutputStream(uri)?.use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing first drops the name, type and path entries, so the update changes only
            // IS_PENDING.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return true
    } catch (e: Exception) {
        SafeLog.w("WhoCallerRun", "The route photo could not be saved", e)
        resolver.delete(uri, null, null)
        return false
    }
}

/*
 * Holds fixed, parameterless Compose fragments for an outdoor run screen: a back icon, a GPS
 * label, an empty-route card, start and end run button contents, cancel and close labels, and a
 * snapshot caption. Each is a private top-level lambda, so every use reuses one instance instead
 * of building a new lambda on each composition. The receiver type decides where each one fits:
 * plain lambdas go in any composable slot, while ColumnScope and RowScope ones must be passed to
 * slots that supply that scope, such as a card body or a button row.
 */
private val backIcon: @Composable () -> Unit = {
    TronIcon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back"
    )
}

/**
 * A fixed 9sp extra-bold size and small padding keep the label compact whatever the theme's
 * typography is, and the colour is a literal ARGB value, not a theme colour.
 */
private val gpsRadarLabel: @Composable () -> Unit = {
    Text(
        text = "GPS RADAR",
        fontSize = 9.sp,
        fontWeight = FontWeight.ExtraBold,
        color = Color(0xFF10B981),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * The inner Column sets its own padding and centring, so the caller's ColumnScope only places this
 * block and does not control how its children line up.
 */
private val noRouteCardContent: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null description marks the icon as decorative, so accessibility services read only the
        // texts below it.
        TronIcon(
            imageVector = Icons.Filled.Map,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Color.White
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "No route yet",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(4.dp))

        // Alpha 0.86 dims this explanation against the fully white title while keeping the same
        // hue.
        Text(
            text = "Start your run and the map will draw the path you travel, so you can always see where you have been.",
            color = Color.White.copy(alpha = 0.86f),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * maxLines = 1 keeps the label from wrapping onto a second line in a narrow button, and the 22dp
 * icon with its 8dp gap sets the row's spacing.
 */
private val startRunButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    TronIcon(
        imageVector = Icons.Filled.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(22.dp)
    )

    Spacer(modifier = Modifier.width(8.dp))

    Text(
        "Start Outdoor Run",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}

/**
 * Unlike the start content, the icon keeps its default size and the gap is 6dp, so the two buttons
 * are not laid out identically.
 */
private val endRunButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    TronIcon(
        imageVector = Icons.Filled.Stop,
        contentDescription = null
    )

    Spacer(modifier = Modifier.width(6.dp))

    Text(
        "End Run",
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}

private val cancelTextButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Cancel")
}

private val closeButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Close")
}

/**
 * The white text has no background of its own here, so whether it is readable depends on what the
 * caller draws behind it.
 */
private val routeSnapshotTitle: @Composable () -> Unit = {
    Text(
        text = "📸 Route Map Snapshot",
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/*
 * Draws the route map card for a run screen, choosing between a Tron-styled look and a plain
 * Material look through the tronStyle flag. The caller owns every piece of state; the content only
 * reads those states, so any change to recording, pause, fix or connectivity makes it recompose.
 * The map is laid down first and the hint and badges are stacked over it in one Box. Which
 * overlays appear depends on whether a route exists, whether recording is live, whether any GPS
 * fix is known and whether the device is online.
 */
// Content of the run map card: the route map, the empty-route hint and the
// recording, GPS and offline badges drawn over the map.
@Composable
private fun ColumnScope.WhoCallerRunScreenCardContent(
    tronStyle: Boolean,
    route: List<GpsCoordinate>,
    hasRoute: Boolean,
    waypoints: List<GpsCoordinate>,
    recordingState: MutableState<Boolean>,
    pausedState: MutableState<Boolean>,
    mapFixState: MutableState<GpsCoordinate?>,
    onlineState: State<Boolean>,
    lastKnownFixState: MutableState<GpsCoordinate?>,
    gpsFixState: MutableState<GpsCoordinate?>,
) {
    // Each delegated read subscribes this composable to its state, so updating any of these from
    // the caller redraws the card.
    val isRecording by recordingState
    val isPaused by pausedState
    val mapFix by mapFixState
    val isOnline by onlineState
    val lastKnownFix by lastKnownFixState
    val gpsFix by gpsFixState
    // The radiant plate modifier is added only in Tron mode; in plain mode the box is a bare
    // full-size container.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(if (tronStyle) Modifier.tronRadiantPlate(14.dp, TronSurface) else Modifier)
    ) {
            // The 10 dp inset in Tron mode keeps the map and every overlay inside the plate's
            // border, so badges sit 10 dp plus their own padding from the card edge.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (tronStyle) 10.dp else 0.dp)
            ) {
                // The map goes first so that everything after it in this Box draws on top of it.
                // Its live flag is true only while recording and not paused; a paused recording
                // passes false.
                RunRouteMap(
                    route,
                    isRecording && !isPaused,
                    mapFix,
                    isOnline,
                    Modifier.fillMaxSize(),
                )

                // hasRoute comes from the caller rather than from route here, so the hint follows
                // that flag even if route is not empty.
                if (!hasRoute) {
                    if (tronStyle) {
                        // In Tron mode the hint is a centred column: an icon over a radar ring, a
                        // glowing title and a wrapped explanation.
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = 16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The 48 dp box stacks the ring, which fills it, under the 20 dp map
                            // icon centred on top.
                            Box(
                                modifier = Modifier.size(48.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                TronDeckRadarRing(Modifier.fillMaxSize(), TronGold, true)
                                TronIcon(
                                    Icons.Default.Map,
                                    null,
                                    Modifier.size(20.dp),
                                    TronGoldBright,
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            TronNeonText(
                                text = "No route yet",
                                color = TronGold,
                                glowColor = TronGoldBright,
                                style = TronType.displayName.copy(fontSize = 14.sp),
                                glowRadius = 8.dp,
                            )
                            Spacer(Modifier.height(5.dp))
                            // Centred text with a fixed 15 sp line height keeps the wrapped lines
                            // evenly spaced inside the narrow column.
                            Text(
                                "Start your run and the map will draw the path you travel, so you can always see where you have been.",
                                color = TronTextBody,
                                style = TronType.body.copy(fontSize = 11.sp, lineHeight = 15.sp),
                                textAlign = TextAlign.Center,
                            )
                        }
                    } else {
                        // The plain hint is a single title on a 62% opaque black card, so the map
                        // stays faintly visible behind it.
                        Card(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(20.dp),
                            shape = AppShape.innerPanel,
                            colors = CardDefaults.cardColors(
                                containerColor = Color.Black.copy(alpha = 0.62f),
                            ),
                        ) {
                            Text(
                                "No route yet",
                                modifier = Modifier.padding(12.dp),
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }

            // In Tron mode with no route, the empty branch drops the waypoint, GPS and offline
            // badges and leaves only the hint. In plain mode the badges still show alongside the
            // hint card.
            if (tronStyle && !hasRoute) {
                // Compact Tron mode without a route shows no badges.
            } else {
                // Badge text and colour are worked out separately. Recording with 12 waypoints
                // gives "12 Waypoints" in gold while live, but the same text in bright amber when
                // paused. Not recording gives "Ready" in bright amber.
                if (tronStyle) {
                    // Recording indicator — top right
                    RunStatusBadge(
                        text = if (isRecording) "${waypoints.size} Waypoints" else "Ready",
                        color = if (isRecording && !isPaused) TronGold else TronAmberBright,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp),
                    )
                } else {
                    // The plain badge uses the same text rule as the Tron one, drawn in white on a
                    // 75% opaque black surface at the top end.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(10.dp),
                        shape = if (tronStyle) TronCutShape(10.dp) else AppShape.pill,
                        color = Color.Black.copy(alpha = 0.75f),
                    ) {
                        Text(
                            text = if (isRecording) "${waypoints.size} Waypoints" else "Ready",
                            modifier = Modifier.padding(8.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                // GPS status — bottom left
                if (lastKnownFix != null || gpsFix != null) {
                    // This branch runs only when at least one of the two fixes is set, so the
                    // badge never shows bare fallback coordinates from a missing fix.
                    if (tronStyle) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(8.dp)
                                .then(
                                    TronChamferSurface(
                                        8.dp,
                                        Color(0xFF05070F).copy(alpha = 0.86f),
                                        TronGoldBright.copy(alpha = 0.7f),
                                        1.dp,
                                        TronGold.copy(alpha = 0.2f),
                                        3.dp,
                                    )
                                )
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                        ) {
                            // A live fix is preferred over the last known one. The 0.0 fallbacks
                            // only satisfy the nullable type, because the enclosing check
                            // guarantees one fix is present.
                            val coord = gpsFix ?: lastKnownFix
                            // Locale.US forces a dot as the decimal separator whatever the device
                            // locale. %.4f rounds to four places, so a latitude of 47.123456 shows
                            // as 47.1235.
                            TronNeonText(
                                text = "GPS ${String.format(Locale.US, "%.4f, %.4f", coord?.lat ?: 0.0, coord?.lng ?: 0.0)}",
                                color = TronGold,
                                glowColor = TronGoldBright,
                                style = TronType.hudLabel,
                                glowRadius = 8.dp,
                            )
                        }
                    } else {
                        Surface(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(10.dp),
                            shape = if (tronStyle) TronCutShape(10.dp) else AppShape.pill,
                            color = Color.Black.copy(alpha = 0.75f),
                        ) {
                            // As in the Tron branch, the live fix wins over the last known one and
                            // the enclosing check guarantees one of them is present.
                            val coord = gpsFix ?: lastKnownFix
                            // This plain badge shows the same coordinates, with a pin prefix and a
                            // colon, in small semibold text.
                            Text(
                                text = "📍 GPS: ${String.format(Locale.US, "%.4f, %.4f", coord?.lat ?: 0.0, coord?.lng ?: 0.0)}",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                color = Color(0xFF38BDF8),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }

                // Offline badge
                if (!isOnline) {
                    // The Tron offline badge sits at the top start, opposite the waypoint badge.
                    // The plain badge sits at the bottom end, across from the GPS badge, so
                    // neither layout stacks two badges in one corner.
                    if (tronStyle) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(8.dp)
                                .then(
                                    TronChamferSurface(
                                        8.dp,
                                        TronAmber.copy(alpha = 0.22f),
                                        TronAmberBright.copy(alpha = 0.85f),
                                        1.dp,
                                        TronAmber.copy(alpha = 0.28f),
                                        3.dp,
                                    )
                                )
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) {
                            // hudCaption with an amber glow sets this warning apart from the gold
                            // status badges.
                            TronNeonText(
                                text = "You're offline",
                                color = TronAmberBright,
                                glowColor = TronAmber,
                                style = TronType.hudCaption,
                                glowRadius = 8.dp,
                            )
                        }
                    } else {
                        // The plain offline pill puts bold black text on an opaque amber surface,
                        // so it stays readable over any part of the map.
                        Surface(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(10.dp),
                            shape = if (tronStyle) TronCutShape(10.dp) else AppShape.pill,
                            color = if (tronStyle) TronGold else Color(0xFFF59E0B),
                        ) {
                            Text(
                                "You're offline",
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                color = if (tronStyle) TronDeepSpace else Color.Black,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            }
    }
}

/*
 * Builds the pieces of a dialog asking for location permission, each styled two ways by the du
 * flag: Tron theme shapes, type and neon colours when true, Material theme styles otherwise. Both
 * buttons write false to the same MutableState, and the settings button also launches this app's
 * system details page.
 */
// Pieces of the location-permission dialog: the title row, the body text, and the
// open-settings and dismiss buttons shown when location access is missing.
@Composable
private fun DismissButton(dismissedState: MutableState<Boolean>) {
    // remember holds a single lambda across recompositions, so TextButton gets the same onClick
    // instance each time instead of a new one.
    val onDismiss = remember { { dismissedState.value = false } }
    TextButton(onClick = onDismiss) { Text("Dismiss") }
}
@Composable
private fun OpenSettingsButton(context: Context, du: Boolean, dismissedState: MutableState<Boolean>) {
    // Keyed on context, so the lambda is rebuilt only when a different Context is passed in.
    val onClick = remember(context) { { openAppSettings(context, dismissedState) } }
    // With du set, the button gets a 10.dp cut-corner shape; otherwise it gets the pill shape from
    // AppShape.
    val shape = if (du) TronCutShape(10.dp) else AppShape.pill
    Button(onClick = onClick, shape = shape) {
        val style = if (du) TronType.hudLabel.copy(fontSize = 13.sp) else MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
        Text(
            text = if (du) "OPEN SETTINGS" else "Open Settings",
            maxLines = 1,
            style = style,
        )
    }
}
// Closes the dialog and opens this app's system settings page.
private fun openAppSettings(context: Context, dismissedState: MutableState<Boolean>) {
    // The state is written before startActivity, so it changes even if launching the settings
    // screen fails.
    dismissedState.value = false
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // This builds a URI of the form package:<packageName>, which tells the details screen
        // which app to show.
        data = Uri.fromParts("package", context.packageName, null)
        // Required when starting an activity from a Context that is not an Activity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    context.startActivity(intent)
}
@Composable
private fun PermissionBodyText(du: Boolean) {
    val style = if (du) TronType.body.copy(fontSize = 13.sp) else MaterialTheme.typography.bodyMedium
    Text(
        text = "WhoCaller Run cannot run without Location permissions. Please turn it on in Settings to track your outdoor run, start point, end point, and live trail.",
        style = style
    )
}
@Composable
private fun LocationPermissionTitleRow(du: Boolean) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null description leaves the icon out of accessibility output; the title text beside
        // it carries the meaning.
        TronIcon(
            imageVector = Icons.Default.LocationOff,
            contentDescription = null,
            tint = if (du) TronRed else MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.width(8.dp))
        // With du set, the title is drawn as gold neon text with a 10.dp glow; otherwise it is
        // plain bold text.
        if (du) TronNeonText(
            "Location Permission Required",
            color = TronGold,
            glowColor = TronGoldBright,
            style = TronType.displayName.copy(fontSize = 16.sp),
            glowRadius = 10.dp,
        ) else Text("Location Permission Required", fontWeight = FontWeight.Bold)
    }
}

/*
 * Keeps a run's route as an ordered list of GPS points, and bumps a Compose int state counter on
 * every change so readers of version redraw.
 */
/**
 * Koşunun polyline'ı: çizim için noktalar.
 */
internal class RunRoute {
    private val points = mutableListOf<GpsCoordinate>()

    /** Nokta listesi her değiştiğinde artan sayaç; okuyanlar yeniden çizilir. */
    private val changeCounter = mutableIntStateOf(0)
    /**
     * Reading this in composition subscribes to changeCounter, the only observable part, since
     * points is a plain list.
     */
    val version: Int get() = changeCounter.intValue

    val isEmpty: Boolean get() = points.isEmpty()
    val last: GpsCoordinate? get() = points.lastOrNull()
    /**
     * Returns a copy, so later add calls do not change a list already handed out.
     */
    fun snapshot(): List<GpsCoordinate> = points.toList()

    fun start(coord: GpsCoordinate) {
        points.clear()
        points += coord
        changeCounter.intValue++
    }

    fun add(coord: GpsCoordinate) {
        points += coord
        changeCounter.intValue++
    }

    fun clear() {
        if (points.isEmpty()) return // silinecek bir şey yok → sayaç değişmez
        points.clear()
        changeCounter.intValue++
    }
}
