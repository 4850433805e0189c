/*
 * Builds osmdroid map views and draws a run's trail on them. `configure` sets the shared osmdroid
 * Configuration, and `createMapView` runs it before creating each view. `renderTrail` keeps only
 * real places and redraws the overlays only when the trail or its live flag changes. It refits
 * zoom and center only when the window size or trail changed, recording what it did in the
 * caller-owned RunMapRenderState. The remaining helpers report whether the internet is reachable
 * and whether any cached tile file exists.
 */
package com.example.util

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** Small osmdroid helpers shared by the Run Map surfaces. */
object RunMapMap {
    private const val TAG = "RunMapMap"
    private const val TRAIL_WIDTH_DP = 4
    private const val MARKER_SIZE_DP = 18

    val START_COLOR = 0xFF10B981.toInt()   // green — where the run began
    val LIVE_COLOR = 0xFF38BDF8.toInt()    // live position
    val FINISH_COLOR = 0xFFEF4444.toInt()  // closed-run finish
    val TRAIL_COLOR = 0xFF0071E3.toInt()
    val BACKGROUND_COLOR = 0xFFE8EEF4.toInt()

    fun configure(context: Context) {
        try {
            val config = Configuration.getInstance()
            // The stored preferences are loaded first, so the values set below override them.
            config.load(context, context.getSharedPreferences("osmdroid_prefs", Context.MODE_PRIVATE))
            config.userAgentValue = userAgent()
            config.osmdroidBasePath = File(context.cacheDir, "osmdroid")
            config.osmdroidTileCache = File(context.cacheDir, "osmdroid/tiles")
            // Seven days in milliseconds, 604,800,000.
            config.expirationExtendedDuration = 7L * 24 * 60 * 60 * 1000
            // The on-disk tile cache is capped at 100 MiB and trimmed toward 80 MiB.
            config.tileFileSystemCacheMaxBytes = 100L * 1024 * 1024
            config.tileFileSystemCacheTrimBytes = 80L * 1024 * 1024
        } catch (error: Exception) {
            // Failures are only logged, so view creation goes on with whatever configuration is in
            // place.
            SafeLog.w(TAG, "The map could not be prepared on this device", error)
        }
    }

    /**
     * A non-interactive view has multi-touch and the view itself disabled. An offline view does
     * not download tiles, so it can show only cached ones.
     */
    fun createMapView(context: Context, online: Boolean, interactive: Boolean): MapView {
        configure(context)
        return MapView(context).apply {
            setTileSource(tileSource())
            setMultiTouchControls(interactive)
            setTilesScaledToDpi(true)
            setUseDataConnection(online)
            setBackgroundColor(BACKGROUND_COLOR)
            // The view starts on a zoomed-out world at 0,0 until renderTrail fits it to a trail.
            controller.setZoom(3.0)
            controller.setCenter(GeoPoint(0.0, 0.0))
            isEnabled = interactive
            onResume()
        }
    }

    /**
     * OpenStreetMap's standard tiles; the system property `whocaller.osmTileUrl` (a base URL
     * ending in "/") points runs and tests at another tile server.
     */
    fun tileSource(): OnlineTileSourceBase {
        val baseUrl = System.getProperty("whocaller.osmTileUrl")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return TileSourceFactory.MAPNIK
        return XYTileSource("Mapnik", 0, 19, 256, ".png", arrayOf(baseUrl))
    }

    fun renderTrail(
        mapView: MapView,
        points: List<RunMapPoint>,
        isLive: Boolean,
        state: RunMapRenderState,
        fallbackCenter: RunMapPoint? = null
    ) {
        // Only real places are drawn and fitted; redraw and refit happen only on change.
        val visiblePoints = RunMapRoute.realPlaces(points)
        // Both the trail and the live flag are compared, because the end marker's color and title
        // depend on the flag.
        val routeChanged = state.drawnTrail != visiblePoints || state.drawnAsLiveRun != isLive
        if (routeChanged) {
            state.drawnTrail = visiblePoints
            state.drawnAsLiveRun = isLive
            drawTrail(mapView, visiblePoints, isLive)
        }
        val windowSize = mapView.width to mapView.height
        val needsFit = state.fittedWindowSize != windowSize ||
            (state.fittedTrail != visiblePoints)
        // The fit is recorded only when pointMapAtTrail succeeds. A call made before layout, at
        // 0×0, leaves the state untouched, so the next call retries the fit.
        if (needsFit && pointMapAtTrail(mapView, visiblePoints, isLive, fallbackCenter)) {
            state.fittedWindowSize = windowSize
            state.fittedTrail = visiblePoints
        }
        // The view is invalidated on every call, even when nothing was redrawn or refitted.
        mapView.invalidate()
    }

    private fun drawTrail(mapView: MapView, points: List<RunMapPoint>, isLive: Boolean) {
        // Removes every overlay on the map, not only the ones added here earlier.
        mapView.overlays.clear()
        val drawLine = RunMapRoute.drawsTrailLine(points)

        if (drawLine) {
            val line = Polyline(mapView).apply {
                setPoints(points.map { GeoPoint(it.latitude, it.longitude) })
                outlinePaint.isAntiAlias = true
                outlinePaint.style = Paint.Style.STROKE
                outlinePaint.strokeCap = Paint.Cap.ROUND
                outlinePaint.strokeJoin = Paint.Join.ROUND
                outlinePaint.strokeWidth = trailWidthPx(mapView)
                outlinePaint.color = TRAIL_COLOR
            }
            mapView.overlays.add(line)
        }

        // The first place marks where the run began.
        points.firstOrNull()?.let { start ->
            mapView.overlays.add(
                Marker(mapView).apply {
                    position = GeoPoint(start.latitude, start.longitude)
                    icon = markerIcon(mapView, START_COLOR)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    title = "Start"
                    snippet = "Where this run began"
                }
            )
        }

        // The end marker is added only with the line, so without a line only the start marker
        // shows.
        if (drawLine) {
            val latest = points.last()
            mapView.overlays.add(
                Marker(mapView).apply {
                    position = GeoPoint(latest.latitude, latest.longitude)
                    icon = markerIcon(mapView, if (isLive) LIVE_COLOR else FINISH_COLOR)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    title = if (isLive) "You are here" else "Finish"
                    snippet = if (isLive) "Your live position" else "Where this run ended"
                }
            )
        }
    }

    private fun pointMapAtTrail(
        mapView: MapView,
        points: List<RunMapPoint>,
        isLive: Boolean,
        fallbackCenter: RunMapPoint?
    ): Boolean {
        val width = mapView.width
        val height = mapView.height
        // Zooming needs a measured size, so an unlaid-out view returns false and the map is not
        // moved.
        if (width <= 0 || height <= 0) return false

        val target = RunMapRoute.targetFor(points, isLive, fallbackCenter, width, height)
        mapView.controller.setZoom(target.zoom)
        // A live run pans smoothly to the new target, while whole-world targets and finished runs
        // jump straight there.
        if (isLive && !target.showsWholeWorld) {
            mapView.controller.animateTo(GeoPoint(target.latitude, target.longitude))
        } else {
            mapView.controller.setCenter(GeoPoint(target.latitude, target.longitude))
        }
        return true
    }

    private fun markerIcon(mapView: MapView, color: Int): Drawable {
        // Example: density 2.0 gives a 36 px icon with a 4 px white ring; the minimums are 12 px
        // and a 2 px ring.
        val sizePx = (MARKER_SIZE_DP * mapView.resources.displayMetrics.density)
            .toInt().coerceAtLeast(12)
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            setStroke((sizePx / 8).coerceAtLeast(2), Color.WHITE)
            setSize(sizePx, sizePx)
        }
    }

    /**
     * Example: density 0.5 gives 2 px, raised to the 3 px minimum.
     */
    private fun trailWidthPx(mapView: MapView): Float =
        (TRAIL_WIDTH_DP * mapView.resources.displayMetrics.density).coerceAtLeast(3f)

    /**
     * Returns false when there is no connectivity service, no active network or no capabilities,
     * or when the check throws. Only the INTERNET capability is tested.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val network = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (error: Exception) {
            SafeLog.w(TAG, "The connection could not be checked", error)
            false
        }
    }

    fun hasSavedStreets(context: Context): Boolean {
        return try {
            // A depth of 3 searches the tiles folder and two folder levels below it; deeper files
            // are not found.
            hasAnyFile(File(context.cacheDir, "osmdroid/tiles"), depthLeft = 3)
        } catch (error: Exception) {
            SafeLog.w(TAG, "The saved streets could not be checked", error)
            false
        }
    }

    private fun hasAnyFile(folder: File, depthLeft: Int): Boolean {
        if (depthLeft <= 0) return false
        // A missing or unreadable folder lists as null and counts as empty.
        val children = folder.listFiles() ?: return false
        for (child in children) {
            if (child.isFile) return true
            if (child.isDirectory && hasAnyFile(child, depthLeft - 1)) return true
        }
        return false
    }

    /**
     * Builds the user-agent text that configure hands to osmdroid for tile requests.
     */
    private fun userAgent(): String {
        val version = runCatching { "7.5.163-early" }.getOrNull() ?: "1.0"
        return "WhoCaller-Run/$version (support@runmap.example; https://runmap.example; Android SDK 36)"
    }
}
