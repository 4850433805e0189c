/*
 * Shows the members who shared a position on a street map around this phone, with a radar
 * animation, a compass and a legend on top. The screen composable polls this phone's position
 * every 15 seconds. Each time the members or the own spot change, it turns each located member
 * into one DeviceBearing. The map, the overlay, the compass, the headline and the legend all read
 * that same list. The map is an osmdroid MapView inside AndroidView, and its overlays are patched
 * in place through CustomerRadarDrawnState rather than rebuilt. The heading from the rotation
 * vector sensor only turns the compass, and everything that depends on distance or bearing stays
 * empty until this phone has a spot.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.data.model.ChildLocation
import com.example.data.model.ParentalMember
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.util.CallLogUtils
import com.example.util.LocationTrackerHelper
import com.example.util.SafeLog
import java.io.File
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import com.example.util.RunMapMap

// How often the position of this phone is read again
private const val CUSTOMER_RADAR_LOCATION_INTERVAL_MILLIS = 15_000L

// Radius of the range circle and of the "close by" count, in meters
private const val CUSTOMER_RADAR_RANGE_METERS = 250.0

// A member together with the spot they shared
private data class LocatedMember(
    val member: ParentalMember,
    val spot: ChildLocation
)

// Distance and bearing from this phone to a located member, shared by the marker, the chip and the compass
private data class DeviceBearing(
    val device: LocatedMember,
    val distanceMeters: Double,
    val bearingDegrees: Double
)

/**
 * Map of the members around this phone, with a radar overlay, a compass rose and a legend.
 */
@Composable
fun CustomerRadarMapScreen(
    members: List<ParentalMember>,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    /**
     * The system back gesture is routed to the same onBack as the arrow in the top bar.
     */
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val palette = rememberCustomerRadarPalette()
    // The spot of this phone, the age of that fix and why there is no spot, if there is none
    val deviceLocation = remember { mutableStateOf<ChildLocation?>(null) }
    /**
     * -1 means no fix age is known yet; the legend hides its age line while the value is negative.
     */
    val deviceFixAgeMillis = remember { mutableStateOf(-1L) }
    /**
     * A non-null value means the latest reading gave no usable position, and radarHeadline then
     * shows the reason instead of a count.
     */
    val deviceUnavailable = remember { mutableStateOf<LocationTrackerHelper.LocationUnavailableReason?>(null) }

    // Reads the position of this phone again for as long as the screen is shown
    LaunchedEffect(Unit) {
        // The loop ends only when the effect's coroutine is cancelled as the screen leaves
        // composition, and delay is where that cancellation takes effect. Keyed on Unit, the
        // effect keeps the context of the first composition.
        while (true) {
            val reading = LocationTrackerHelper.readDeviceLocation(context)
            val location = reading.location
            // Only replaced when the coordinates change, an equal spot does not trigger a redraw
            if (location == null || deviceLocation.value == null || location.latitude != deviceLocation.value?.latitude || location.longitude != deviceLocation.value?.longitude) {
                deviceLocation.value = location
            }
            // Age and reason are written on every pass, even when the spot stayed the same, so the
            // legend and the headline follow each reading.
            deviceFixAgeMillis.value = reading.fixAgeMillis
            deviceUnavailable.value = reading.reason
            delay(CUSTOMER_RADAR_LOCATION_INTERVAL_MILLIS)
        }
    }

    // Members who shared a spot; a zero latitude or longitude counts as no spot
    val located = remember(members) {
        // mapNotNull drops members without a usable spot. Because remember is keyed on the list, a
        // new members list recomputes it and the same list reuses it.
        members.mapNotNull { member ->
            val spot = member.location
            if (spot == null || spot.latitude == 0.0 || spot.longitude == 0.0) {
                null
            } else {
                LocatedMember(member = member, spot = spot)
            }
        }
    }
    /**
     * Rebuilt on each recomposition; the map compares it by coordinates, not by identity.
     */
    val here = deviceLocation.value?.let { GeoPoint(it.latitude, it.longitude) }
    // Distance and bearing are computed once here and reused by the map, the chips and the compass
    val bearings = remember(located, deviceLocation.value) {
        // Without a spot of this phone the list is empty. The map then shows no markers, the
        // legend reads as if no one shared, and the headline counts nobody, even when members have
        // spots.
        val own = deviceLocation.value ?: return@remember emptyList<DeviceBearing>()
        // Entries keep the order of members, which is also the order of the chips in the legend
        // and of the dots on the compass.
        located.map { guest ->
            DeviceBearing(
                device = guest,
                distanceMeters = LocationTrackerHelper.calculateHaversineDistanceMeters(
                    own.latitude,
                    own.longitude,
                    guest.spot.latitude,
                    guest.spot.longitude
                ),
                bearingDegrees = bearingDegrees(
                    fromLatitude = own.latitude,
                    fromLongitude = own.longitude,
                    toLatitude = guest.spot.latitude,
                    toLongitude = guest.spot.longitude
                )
            )
        }
    }
    val heading = rememberDeviceHeading()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Drawn first, so the overlay, the compass, the top bar and the legend are stacked above
        // the map in the Box.
        CustomerRadarMap(
            here = here,
            bearings = bearings,
            rangeMeters = CUSTOMER_RADAR_RANGE_METERS
        )

        // Keyed on the spot of this phone, so the animation starts over when the spot changes
        key(here?.latitude, here?.longitude) {
            // The overlay always draws at the centre of the screen. closeBy uses the same 250 m
            // test as radarHeadline, so the dashed ring and the headline count agree.
            RadarEnergyOverlay(
                accent = palette.accent,
                sweep = palette.sweep,
                closeBy = bearings.count { it.distanceMeters <= CUSTOMER_RADAR_RANGE_METERS }
            )
        }

        // Turns against the heading of the phone, so north and the member dots keep pointing the real way
        CompassRose(
            heading = heading,
            bearings = bearings,
            sweep = palette.accent,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 64.dp, end = 12.dp)
        )

        // Top bar: back, title with headline, refresh
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f))
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(48.dp)
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back"
                )
            }
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = "Customer Map",
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 17.sp,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = radarHeadline(bearings = bearings, ownUnavailable = deviceUnavailable.value),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(
                onClick = { onRefresh() },
                modifier = Modifier.size(48.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Refresh"
                )
            }
        }

        CustomerRadarLegend(
            bearings = bearings,
            ownFixAgeMillis = deviceFixAgeMillis.value,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp)
        )
    }
}

// Accent and sweep colours of the radar; the Tron theme uses its own gold and cyan
private data class CustomerRadarPalette(
    val accent: Color,
    val sweep: Color
)

/**
 * Remembered on the theme flag and the two scheme colours, so a theme switch yields a new palette
 * while unchanged inputs reuse the old one.
 */
@Composable
private fun rememberCustomerRadarPalette(): CustomerRadarPalette {
    val isTron = WhoCallerThemeStyle.isTron()
    val scheme = MaterialTheme.colorScheme
    return remember(isTron, scheme.primary, scheme.tertiary) {
        if (isTron) {
            CustomerRadarPalette(accent = TronGoldBright, sweep = TronCyan)
        } else {
            CustomerRadarPalette(accent = scheme.primary, sweep = scheme.tertiary)
        }
    }
}

/**
 * OSM map with a dashed range circle around this phone and one marker with an initial per located member.
 */
@Composable
private fun CustomerRadarMap(
    here: GeoPoint?,
    bearings: List<DeviceBearing>,
    rangeMeters: Double,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The created MapView, kept for the dispose handler
    val mapView = remember { mutableStateOf<MapView?>(null) }
    // Overlays already on the map, so updates only touch what changed
    val drawn = remember { CustomerRadarDrawnState() }

    // osmdroid is configured once per context, before the map is created
    remember(context) {
        // Configuration.getInstance returns the one osmdroid configuration for the process, so
        // these settings apply to every MapView it creates.
        val configuration = Configuration.getInstance()
        try {
            // Loads stored settings from private shared preferences; any failure is swallowed, and
            // the values set below still apply.
            configuration.load(context, context.getSharedPreferences("osmdroid_prefs", Context.MODE_PRIVATE))
        } catch (e: Exception) {
            // Loading the stored settings is optional
        }
        // Tile cache in the cache directory of the app
        val base = File(context.cacheDir, "osmdroid")
        val tiles = File(base, "tiles")
        try {
            // Directories are created only if missing; a failure is ignored and setup continues.
            if (!base.exists()) base.mkdirs()
            if (!tiles.exists()) tiles.mkdirs()
        } catch (e: Exception) {
        }
        // The user agent sent with every tile request; public OpenStreetMap tile servers expect an
        // identifying one.
        configuration.userAgentValue = "WhoCaller-Telephony-Radar/7.5.163-early (support@radar-app.example; https://radar-app.example; Android SDK 36)"
        configuration.osmdroidBasePath = base
        configuration.osmdroidTileCache = tiles
        // 604,800,000 ms is seven days, used by osmdroid as the extended expiry for cached tiles.
        configuration.expirationExtendedDuration = 604_800_000L
        // The block runs during composition, ahead of the AndroidView below, so the settings are
        // in place before the factory builds the MapView. true is only a value to remember.
        true
    }

    // Pauses the map when the screen leaves. The handler reads mapView at that moment, so it
    // reaches the view that the factory or the update step stored last.
    DisposableEffect(Unit) {
        onDispose {
            mapView.value?.onPause()
        }
    }

    AndroidView(
        factory = { ctx ->
            MapView(ctx).apply {
                // MAPNIK is the standard OpenStreetMap tile style. Scaling tiles to DPI keeps
                // labels readable on dense screens, and the data connection is allowed so tiles
                // can be downloaded.
                setTileSource(RunMapMap.tileSource())
                setMultiTouchControls(true)
                setTilesScaledToDpi(true)
                setUseDataConnection(true)
                // onResume starts the map's tile loading; it pairs with onPause in the dispose
                // handler above.
                onResume()
                controller.setZoom(16.0)
                // Centres only if a spot is already known at creation; otherwise the update step
                // pans the map once the first spot arrives.
                here?.let { controller.setCenter(it) }
            }.also { mapView.value = it }
        },
        update = { view ->
            mapView.value = view
            var changed = false
            // The range circle follows the spot of this phone
            if (drawn.centre != here) {
                // Reached on the first update and whenever here differs from the last centre.
                // GeoPoint equality compares coordinates, so a rebuilt point at the same spot
                // changes nothing. When the spot is lost, the circle is removed and forgotten.
                if (here == null) {
                    drawn.range?.let { view.overlays.remove(it) }
                    drawn.range = null
                } else {
                    val current = drawn.range
                    if (current == null) {
                        // A polygon approximating a ring of rangeMeters around here. The fill
                        // alpha of 26 out of 255 keeps it faint, while the outline at 190 stays
                        // visible, dashed 12 px on and 8 px off.
                        val circle = Polygon(view).apply {
                            points = Polygon.pointsAsCircle(here, rangeMeters)
                            fillPaint.color = android.graphics.Color.argb(26, 56, 189, 248)
                            outlinePaint.color = android.graphics.Color.argb(190, 56, 189, 248)
                            outlinePaint.strokeWidth = 3f
                            outlinePaint.pathEffect = DashPathEffect(floatArrayOf(12f, 8f), 0f)
                        }
                        // Below the markers
                        view.overlays.add(0, circle)
                        drawn.range = circle
                    } else {
                        // An existing circle only gets new points, so it keeps its place at index
                        // 0 beneath the markers.
                        current.points = Polygon.pointsAsCircle(here, rangeMeters)
                    }
                }
                drawn.centre = here
                // animateTo pans smoothly to the new spot. It also runs on the first spot, which
                // is how a map created without a spot gets centred.
                here?.let { view.controller.animateTo(it) }
                changed = true
            }

            // Markers are keyed by phone number, so existing ones are updated instead of recreated
            if (here != null) {
                // Collects the numbers seen in this pass; they are used below to find markers
                // whose member left the list.
                val seen = HashSet<String>(bearings.size)
                for (guest in bearings) {
                    // Phone numbers are the marker keys. Two members with the same number share
                    // one marker, and the later entry's position, name and snippet win.
                    val phone = guest.device.member.memberPhone
                    seen.add(phone)
                    val position = GeoPoint(guest.device.spot.latitude, guest.device.spot.longitude)
                    val name = guest.device.member.memberName
                    // Example: a bearing of 45 and 1,234 m give "north-east • 1.2 km"; a bearing
                    // of 359.6 rounds to 360 and still reads north.
                    val stamp = "${directionWords(guest.bearingDegrees)} • ${distanceWords(guest.distanceMeters)}"

                    val marker = drawn.markers[phone]
                    if (marker == null) {
                        drawn.markers[phone] = Marker(view).apply {
                            this.position = position
                            // The anchor puts the bottom centre of the icon on the member's spot.
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                            title = name
                            snippet = stamp
                            // The icon is built only when the marker is created; later passes
                            // update only position, snippet and title. Initial example: " anna "
                            // trims to "anna", takes "a" and uppercases to "A".
                            icon = deviceIcon(context, memberColor(phone), name.trim().take(1).uppercase())
                            relatedObject = phone
                            view.overlays.add(this)
                        }
                        changed = true
                    } else {
                        // Each field is compared before it is written, so changed stays false when
                        // nothing differs and no redraw is requested.
                        if (marker.position != position) {
                            marker.position = position
                            changed = true
                        }
                        if (marker.snippet != stamp) {
                            marker.snippet = stamp
                            changed = true
                        }
                        if (marker.title != name) {
                            marker.title = name
                            changed = true
                        }
                    }
                }
                // Markers of members no longer in the list are removed
                val gone = drawn.markers.keys.filter { it !in seen }
                // The stale keys were copied into a list first, so removing from drawn.markers
                // does not modify the key set being filtered.
                if (gone.isNotEmpty()) {
                    for (phone in gone) {
                        drawn.markers.remove(phone)?.let { view.overlays.remove(it) }
                    }
                    changed = true
                }
            } else if (drawn.markers.isNotEmpty()) {
                // Without a spot of this phone no markers are shown
                for (marker in drawn.markers.values) view.overlays.remove(marker)
                // Cleared together with the overlays, so drawn.markers and the map never disagree.
                drawn.markers.clear()
                changed = true
            }

            if (changed) {
                // A single invalidate after all edits redraws the map once per update, and not at
                // all when nothing changed.
                view.invalidate()
            }
        },
        modifier = modifier.fillMaxSize()
    )
}

// Overlays currently on the map
private class CustomerRadarDrawnState {
    /**
     * The last spot the circle and the camera were moved to; null before the first spot and after
     * it is lost.
     */
    var centre: GeoPoint? = null
    /**
     * The range circle overlay, null while there is no spot.
     */
    var range: Polygon? = null
    /**
     * Markers by phone number, mirroring the markers currently in the map's overlays.
     */
    val markers = HashMap<String, Marker>()
}

/**
 * Round marker icon in the colour of the member, with a white rim and their initial in white.
 */
private fun deviceIcon(context: Context, color: Int, initial: String): Drawable {
    // 44 dp in pixels, never below 44 px; at a density of 2.75 it is 121 px.
    val size = (44f * context.resources.displayMetrics.density).toInt().coerceAtLeast(44)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.style = Paint.Style.FILL
    paint.color = color
    // The fill and the rim share the radius size/2 − 3 px, inset from the bitmap edge.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3f, paint)
    paint.style = Paint.Style.STROKE
    // The rim width scales with the icon at 7% of its side, about 8.5 px at 121 px.
    paint.strokeWidth = size * 0.07f
    paint.color = android.graphics.Color.WHITE
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3f, paint)
    paint.style = Paint.Style.FILL
    paint.color = android.graphics.Color.WHITE
    paint.textSize = size * 0.46f
    paint.textAlign = Paint.Align.CENTER
    paint.isFakeBoldText = true
    // ascent is negative and descent is positive, so subtracting half their sum lowers the
    // baseline just enough to centre the glyphs. Example: an ascent of −40 and a descent of 10
    // give size/2 + 15.
    val baseline = size / 2f - (paint.ascent() + paint.descent()) / 2f
    canvas.drawText(initial, size / 2f, baseline, paint)
    // Passing resources gives the drawable the display's density, so the pixel size computed above
    // is drawn as is.
    return BitmapDrawable(context.resources, bitmap)
}

// Stable colour per phone number, from the sum of its characters
private fun memberColor(memberPhone: String): Int {
    val palette = intArrayOf(
        0xFF0071E3.toInt(),
        0xFF0D9488.toInt(),
        0xFF5856D6.toInt(),
        0xFFFF9500.toInt(),
        0xFF16A34A.toInt(),
        0xFF9333EA.toInt()
    )
    // Sum of the character codes. Example: "12" gives 49 + 50 = 99, and 99 % 6 = 3, the fourth
    // colour. Digit order does not matter, so numbers with the same digits share a colour.
    val code = memberPhone.fold(0) { acc, ch -> acc + ch.code }
    // Adding the palette size and taking the remainder again keeps the index in 0..5 even if the
    // sum overflowed to a negative Int.
    val index = ((code % palette.size) + palette.size) % palette.size
    return palette[index]
}

// Pulsing rings and a rotating sweep line around the centre of the screen
@Composable
private fun RadarEnergyOverlay(
    accent: Color,
    sweep: Color,
    closeBy: Int,
    modifier: Modifier = Modifier
) {
    val transition = rememberInfiniteTransition(label = "customer_radar_energy")
    // A linear full turn every 3.2 s that restarts at 0, so the sweep moves at constant speed.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3_200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "customer_radar_sweep"
    )
    // Runs from 0 to 1 and back over 2.2 s each way, easing in and out.
    val breath by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2_200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "customer_radar_breath"
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        val centre = Offset(size.width / 2f, size.height / 2f)
        // 42% of the shorter side, so rings and sweep fit the screen in either orientation.
        val maxRadius = minOf(size.width, size.height) * 0.42f

        // Three rings a third of a phase apart, fading as they grow
        repeat(3) { ring ->
            val phase = (breath + ring / 3f) % 1f
            // Example: breath 0.5 gives phases 0.5, 0.833 and 0.167. The radius grows with the
            // phase while the alpha 0.42 × (1 − phase) fades, so the largest ring is the faintest.
            // Because breath reverses, the rings shrink back half of the time.
            drawCircle(
                color = accent.copy(alpha = 0.42f * (1f - phase)),
                radius = maxRadius * phase,
                center = centre,
                style = Stroke(width = 2.dp.toPx())
            )
        }

        // Sweep line from the centre, turned by the animated angle
        val sweepEnd = centre.copy(y = centre.y - maxRadius)
        // The line points up from the centre and is rotated clockwise by angle, so 0° is up and
        // 90° points right.
        rotate(degrees = angle, pivot = centre) {
            drawLine(
                color = sweep.copy(alpha = 0.55f),
                start = centre,
                end = sweepEnd,
                strokeWidth = 2.dp.toPx()
            )
        }

        // Dot for this phone
        drawCircle(color = accent.copy(alpha = 0.16f), radius = 10.dp.toPx(), center = centre)
        // A solid 5 dp dot over a faint 10 dp halo.
        drawCircle(color = accent, radius = 5.dp.toPx(), center = centre)

        // Dashed ring while someone is within range
        if (closeBy > 0) {
            // Drawn just outside the 10 dp halo whenever at least one member is within range.
            drawCircle(
                color = accent.copy(alpha = 0.8f),
                radius = 14.dp.toPx(),
                center = centre,
                style = Stroke(
                    width = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))
                )
            )
        }
    }
}

// Compass with a north mark and a dot in the colour of each member at their bearing
@Composable
private fun CompassRose(
    heading: Float,
    bearings: List<DeviceBearing>,
    sweep: Color,
    modifier: Modifier = Modifier
) {
    val rimColor = MaterialTheme.colorScheme.surface
    // North uses the error colour, or the alternate theme's red, so it stands apart from the
    // member dots.
    val northColor = if (WhoCallerThemeStyle.isTron()) TronRed else MaterialTheme.colorScheme.error
    Surface(
        modifier = modifier.size(132.dp),
        shape = CircleShape,
        color = rimColor.copy(alpha = 0.92f),
        border = BorderStroke(1.dp, sweep.copy(alpha = 0.45f))
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val centre = Offset(size.width / 2f, size.height / 2f)
            // The ring is 40% of the shorter side of the 132 dp surface.
            val ring = minOf(size.width, size.height) * 0.4f

            drawCircle(
                color = sweep.copy(alpha = 0.22f),
                radius = ring,
                center = centre,
                style = Stroke(width = 1.5.dp.toPx())
            )

            // The face turns against the heading of the phone
            rotate(degrees = -heading, pivot = centre) {
                // The crosshair is drawn inside the rotation, so it turns with the face.
                drawLine(
                    color = sweep.copy(alpha = 0.35f),
                    start = Offset(centre.x, centre.y - ring),
                    end = Offset(centre.x, centre.y + ring),
                    strokeWidth = 1.dp.toPx()
                )
                drawLine(
                    color = sweep.copy(alpha = 0.35f),
                    start = Offset(centre.x - ring, centre.y),
                    end = Offset(centre.x + ring, centre.y),
                    strokeWidth = 1.dp.toPx()
                )
                // The north mark sits at the top of the ring before rotation; with a heading of 90
                // (phone facing east), the −90 rotation moves it to the left.
                drawCircle(northColor, radius = 4.dp.toPx(), center = Offset(centre.x, centre.y - ring))

                for (guest in bearings) {
                    // Bearings go clockwise from the top: x uses sin, and y subtracts cos because
                    // screen y grows downward. A bearing of 90 gives (centre.x + ring, centre.y).
                    // When the heading equals a member's bearing, that member's dot ends up at the
                    // top.
                    val angle = Math.toRadians(guest.bearingDegrees)
                    val point = Offset(
                        x = centre.x + (ring * sin(angle)).toFloat(),
                        y = centre.y - (ring * cos(angle)).toFloat()
                    )
                    // Same colour as the member's marker and chip, with a white rim to set it off
                    // from the face.
                    drawCircle(
                        color = Color(memberColor(guest.device.member.memberPhone)),
                        radius = 7.dp.toPx(),
                        center = point
                    )
                    drawCircle(
                        color = Color.White,
                        radius = 7.dp.toPx(),
                        center = point,
                        style = Stroke(width = 1.5.dp.toPx())
                    )
                }
            }
        }
    }
}

// Who is shown, with a chip per member, and the age of the spot of this phone
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CustomerRadarLegend(
    bearings: List<DeviceBearing>,
    ownFixAgeMillis: Long,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = AppShape.innerPanel,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // An empty list also covers a phone without a spot, since bearings is empty then.
            if (bearings.isEmpty()) {
                Text(
                    text = "No one has shared a spot yet",
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "As soon as a person in the circle shares where they are, their marker lights up on the map.",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // Singular only for exactly one; zero never reaches this branch.
                Text(
                    text = if (bearings.size == 1) "1 person in the circle" else "${bearings.size} people in the circle",
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(8.dp))
                // FlowRow wraps chips onto further rows when they exceed the width.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    for (guest in bearings) {
                        DeviceBearingChip(bearing = guest)
                    }
                }
            }
            // Hidden while no fix age is known
            if (ownFixAgeMillis >= 0) {
                Spacer(Modifier.height(8.dp))
                // The time passed to formatRelativeTime is now minus the stored fix age.
                Text(
                    text = "Your spot was taken ${CallLogUtils.formatRelativeTime(System.currentTimeMillis() - ownFixAgeMillis)} ago",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * A pill tinted and bordered in the member's colour, holding a colour dot, the name, and the
 * direction and distance; each text is kept to one line.
 */
@Composable
private fun DeviceBearingChip(bearing: DeviceBearing, modifier: Modifier = Modifier) {
    val chipColor = Color(memberColor(bearing.device.member.memberPhone))
    Row(
        modifier = modifier
            .clip(AppShape.pill)
            .background(chipColor.copy(alpha = 0.14f))
            .border(1.dp, chipColor.copy(alpha = 0.45f), AppShape.pill)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(chipColor)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = bearing.device.member.memberName,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "${directionWords(bearing.bearingDegrees)} • ${distanceWords(bearing.distanceMeters)}",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1
        )
    }
}

// One of eight compass directions for a bearing in degrees
private fun directionWords(bearingDegrees: Double): String = when (bearingDegrees.mod(360.0).roundToInt()) {
    in 0..22, in 338..360 -> "north"
    in 23..67 -> "north-east"
    in 68..112 -> "east"
    in 113..157 -> "south-east"
    in 158..202 -> "south"
    in 203..247 -> "south-west"
    in 248..292 -> "west"
    else -> "north-west"
}

// Meters below a kilometer, otherwise kilometers with one decimal
private fun distanceWords(distanceMeters: Double): String = if (distanceMeters < 1_000.0) {
    "${distanceMeters.roundToInt()} m"
} else {
    "${"%.1f".format(Locale.US, distanceMeters / 1_000.0)} km"
}

// Initial great-circle bearing from one point to another, in degrees from north between 0 and 360
private fun bearingDegrees(
    fromLatitude: Double,
    fromLongitude: Double,
    toLatitude: Double,
    toLongitude: Double
): Double {
    // The initial-bearing formula on a sphere, with all inputs converted to radians first.
    val fromLatitudeRadians = Math.toRadians(fromLatitude)
    val toLatitudeRadians = Math.toRadians(toLatitude)
    val longitudeDeltaRadians = Math.toRadians(toLongitude - fromLongitude)
    // atan2(y, x) yields −180 to 180. Example: from (0, 0) to (0, 1), y = sin 1° and x = 0, giving
    // 90°, east.
    val angle = Math.toDegrees(
        atan2(
            sin(longitudeDeltaRadians) * cos(toLatitudeRadians),
            cos(fromLatitudeRadians) * sin(toLatitudeRadians) -
                sin(fromLatitudeRadians) * cos(toLatitudeRadians) * cos(longitudeDeltaRadians)
        )
    )
    // Shifts into 0 up to 360: −90 becomes 270, while 45 becomes 405 and the remainder brings it
    // back to 45.
    return (angle + 360.0) % 360.0
}

// Line under the title: why this phone has no spot, or how many members are within range
private fun radarHeadline(
    bearings: List<DeviceBearing>,
    ownUnavailable: LocationTrackerHelper.LocationUnavailableReason?
): String {
    // A missing own position takes precedence over any member count.
    if (ownUnavailable != null) {
        // The when has no else, so a new reason added to the enum stops compiling until a case is
        // added here.
        return when (ownUnavailable) {
            LocationTrackerHelper.LocationUnavailableReason.PERMISSION_MISSING ->
                "Allow the position of this phone to see the map"
            LocationTrackerHelper.LocationUnavailableReason.LOCATION_SWITCHED_OFF ->
                "Turn on the location of this phone to see the map"
            LocationTrackerHelper.LocationUnavailableReason.SHARING_PAUSED ->
                "Sharing is paused for now"
            LocationTrackerHelper.LocationUnavailableReason.NO_POSITION_YET ->
                "Looking for the spot of this phone"
        }
    }
    // The same 250 m test as the overlay's closeBy.
    val closeBy = bearings.count { it.distanceMeters <= CUSTOMER_RADAR_RANGE_METERS }
    return when {
        bearings.isEmpty() -> "Nobody has shared a spot yet"
        // distanceWords(250.0) gives "250 m". Example: closeBy 2 leads to "2 people within 250 m".
        closeBy == 0 -> "Everyone is further than ${distanceWords(CUSTOMER_RADAR_RANGE_METERS)} away"
        else -> "$closeBy ${if (closeBy == 1) "person" else "people"} within ${distanceWords(CUSTOMER_RADAR_RANGE_METERS)}"
    }
}

// Heading of this phone in degrees from north, from the rotation vector sensor
// Without a sensor the heading stays 0
@Composable
private fun rememberDeviceHeading(): Float {
    val context = LocalContext.current
    val heading = remember { mutableFloatStateOf(0f) }

    // The listener is unregistered when the screen leaves or the context changes
    DisposableEffect(context) {
        // The as? cast yields null instead of throwing. With no manager or no sensor, no listener
        // is registered and the heading stays 0.
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = manager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val rotation = FloatArray(9)
                // The rotation vector becomes a 3×3 matrix, from which getOrientation fills
                // azimuth, pitch and roll, with azimuth first, in radians from −π to π.
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                val orientation = FloatArray(3)
                // Example: an azimuth of −π/2 becomes −90°, and mod 360 gives 270, west.
                SensorManager.getOrientation(rotation, orientation)
                // Azimuth in radians, turned into degrees between 0 and 360
                heading.floatValue = Math.toDegrees(orientation[0].toDouble()).toFloat().mod(360f)
            }

            // Accuracy changes are ignored; every event is used as it comes.
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        if (sensor != null && manager != null) {
            try {
                // SENSOR_DELAY_UI is a rate meant for UI updates. A failed registration is logged
                // and the heading stays 0.
                manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
            } catch (exception: Exception) {
                SafeLog.w("CustomerRadarMap", "The compass of the phone could not be read", exception)
            }
        }
        onDispose {
            // Runs on leaving and before the effect restarts for a new context, so at most one
            // listener is active.
            manager?.unregisterListener(listener)
        }
    }

    // Reading floatValue during composition subscribes the caller, so each sensor event recomposes
    // the screen and turns the compass.
    return heading.floatValue
}
