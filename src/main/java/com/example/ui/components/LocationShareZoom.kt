/*
 * Keeps the picker map's zoom level within fixed bounds and decides whether a geographic point
 * falls inside the visible viewport. The step helpers and the canZoom checks all go through clamp,
 * so out-of-range or non-finite levels are normalised before use. containsPoint combines a wrapped
 * longitude difference with a Mercator-projected latitude difference. It compares them to
 * half-spans derived from the zoom level and the viewport size in pixels. Only constants are held,
 * so calls need no particular order.
 */
package com.example.ui.components

import kotlin.math.abs
import kotlin.math.pow
import kotlin.ranges.coerceIn

/**
 * Zoom limits for the picker map and the maths deciding whether a point is
 * visible in the current viewport.
 */
object LocationShareZoom {
    const val MIN_LEVEL = 3.0
    const val MAX_LEVEL = 19.0

    const val DEFAULT_LEVEL = 16.0

    const val STEP = 1.0

    /**
     * Keeps a level inside MIN/MAX. Non-finite values return the default.
     */
    fun clamp(level: Double): Double =
        if (!level.isFinite()) DEFAULT_LEVEL else level.coerceIn(MIN_LEVEL, MAX_LEVEL)

    /**
     * The result is capped, so zoomIn(18.5) gives 19.0 rather than 19.5.
     */
    fun zoomIn(level: Double): Double = clamp(level + STEP)

    fun zoomOut(level: Double): Double = clamp(level - STEP)

    /**
     * Clamping first means a NaN level counts as the default of 16, which lies strictly between
     * both limits, so zooming is allowed in both directions.
     */
    fun canZoomIn(level: Double): Boolean = clamp(level) < MAX_LEVEL

    fun canZoomOut(level: Double): Boolean = clamp(level) > MIN_LEVEL

    // ── Visibility maths for Web Mercator tiles ────────────────────────────
    //
    // The projected world is 2^zoom × 2^zoom tiles of 256 px. Longitude maps
    // linearly to pixels; latitude is compared in Mercator units.

    /** Mercator y for a latitude, clamped to the projection's valid range. */
    fun flatMeasure(latitudeDegrees: Double): Double {
        val clamped = latitudeDegrees.coerceIn(-85.05112878, 85.05112878)
        val rad = Math.toRadians(clamped)
        return Math.log(Math.tan(Math.PI / 4.0 + rad / 2.0))
    }

    fun halfWidthInDegrees(zoomLevel: Double, viewportWidthPx: Int): Double {
        if (viewportWidthPx <= 0) return 180.0 // no viewport yet: show the world
        // The whole world spans 2^zoom × 256 px for 360 degrees. At zoom 16 with a 512 px
        // viewport, 256 × 360 / 16,777,216 gives about 0.0055 degrees on each side.
        val tileSpan = viewportWidthPx / 2.0 * 360.0 / (2.0.pow(zoomLevel) * 256.0)
        return tileSpan
    }

    fun halfHeightInFlatMeasure(zoomLevel: Double, viewportHeightPx: Int): Double {
        // With no height yet, any latitude difference passes the vertical test, so only longitude
        // limits visibility.
        if (viewportHeightPx <= 0) return Double.MAX_VALUE
        val half = viewportHeightPx / 2.0
        // The projected y range of the world is 2π, spread over the same 2^zoom × 256 px, so each
        // pixel covers 2π divided by that amount.
        return half * 2.0 * Math.PI / (2.0.pow(zoomLevel) * 256.0)
    }

    /**
     * True when a point lies inside (or on the edge of) the viewport
     * rectangle centred on the view. The horizontal span is in degrees of
     * longitude; the vertical span is in Mercator units.
     */
    fun containsPoint(
        centreLatitude: Double,
        centreLongitude: Double,
        pointLatitude: Double,
        pointLongitude: Double,
        zoomLevel: Double,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
    ): Boolean {
        // Wrapping matters across the antimeridian: a centre at 179 and a point at -179 differ by
        // 2 degrees, not 358.
        val lonDelta = longitudeDelta(pointLongitude, centreLongitude)
        // Latitude is compared after projection because Mercator stretches distances toward the
        // poles, so equal pixel heights cover fewer degrees there.
        val latDeltaMerc = abs(flatMeasure(pointLatitude) - flatMeasure(centreLatitude))
        val halfH = halfWidthInDegrees(zoomLevel, viewportWidthPx)
        val halfV = halfHeightInFlatMeasure(zoomLevel, viewportHeightPx)
        return abs(lonDelta) <= halfH && latDeltaMerc <= halfV
    }

    /** Difference a - b wrapped into [-180, 180]. */
    private fun longitudeDelta(a: Double, b: Double): Double {
        // The loops handle inputs any number of turns apart. For example, 540 - 0 becomes 180
        // after one subtraction.
        var d = a - b
        while (d > 180.0) d -= 360.0
        while (d < -180.0) d += 360.0
        return d
    }
}
