/*
 * Renders a finished run as a square PNG image and stores it in the device's shared image
 * collection. exportRunSnapshotToGallery paints onto a 1080-pixel canvas in a fixed order:
 * background and grid, title and timestamp, a projected route with start and end markers, then a
 * metrics panel. It then hands the bitmap to saveBitmapToMediaStore. That helper inserts a
 * MediaStore row, streams the PNG into it, and on Android 10 and later clears the pending flag.
 * Each step reports success as a Boolean.
 */
package com.example.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.provider.MediaStore
import com.example.util.SafeLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
        return false
    }
}
