/*
 * Shows a run's GPS route in an embedded osmdroid MapView and picks a starting coordinate from the
 * last known location. The composable converts coordinates to RunMapPoint, creates the view
 * through RunMapMap, keeps it in mapRef, and redraws the trail from one effect keyed on points,
 * live mode, size, a render tick and connectivity. startRunLogic tries location providers in order
 * and hands the result, or null, to its callback.
 */
package com.example.ui.screens

import android.content.Context
import android.location.LocationManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import com.example.util.RunMapMap
import com.example.util.RunMapPoint
import com.example.util.RunMapRenderState
import com.example.util.SafeLog
import org.osmdroid.views.MapView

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
        onDispose { runRouteMapOnDispose(mapRef) }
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
