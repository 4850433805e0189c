/*
 * Draws a Bluetooth phone-finder screen: an animated radar panel that places a found device by
 * signal strength, a card row for one found device with a rename button, and the set of runtime
 * permissions needed to scan. Both composables pass the device's signal strength through
 * FindMyPhoneSignal.reading to get a colour and a description, so the radar, the labels and the
 * card text agree. A nickname given by the user replaces the device's broadcast name, and on the
 * radar it switches the accent to a fixed colour. The permission helper is separate from the two
 * composables and picks its set by Android version.
 */
package com.example.ui.screens

import android.Manifest
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.components.GlassmorphicCard
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.util.FindMyPhoneSignal
import com.example.util.NearbyPhone
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Shows one of three states, chosen in priority order: a found device, an active scan with no
 * device yet, or idle. The radar animations run in every state, but the blip is drawn only when a
 * device is present.
 */
@Composable
private fun RadarPanel(
    phone: NearbyPhone?,
    isScanning: Boolean,
    nickname: String?,
    modifier: Modifier = Modifier,
) {
    // A null device passes a null strength, so reading must accept null; its colour is used only
    // when a device is present.
    val reading = FindMyPhoneSignal.reading(phone?.signalStrength)
    // A missing device wins over a nickname, and a nickname wins over the signal colour.
    val accent = when {
        phone == null -> MaterialTheme.colorScheme.primary
        nickname != null -> Color(0xFFF2B84B)
        else -> reading.color
    }
    // One infinite transition drives both the sweep and the pulse, so they share a single clock
    // for as long as this panel stays composed.
    val sweep = rememberInfiniteTransition(label = "radar-sweep")
    // Sweeps linearly from 0 to 360 degrees every 2400 ms and then restarts, which gives a
    // constant rotation speed.
    val sweepAngle by sweep.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(androidx.compose.animation.core.tween(2400, easing = LinearEasing)),
        label = "radar-angle",
    )
    // Goes from 0.45 to 1 and back every 900 ms, and sets both the size and the opacity of the
    // blip's halo.
    val pulse by sweep.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(androidx.compose.animation.core.tween(900), RepeatMode.Reverse),
        label = "radar-pulse",
    )

    val panelTitle = when {
        phone != null -> "Device nearby"
        isScanning -> "Listening nearby"
        else -> "Start scanning"
    }
    val panelDescription = when {
        phone != null -> "Move slowly. Signal strength rises as this device gets closer."
        isScanning -> "Tell the people around you that Blue Stellar is looking for your device."
        else -> "Looks for phones and tablets sending Bluetooth pairing signals nearby."
    }
    // Falls back to 0 only so the Canvas lambda has a non-null number; it is read only inside the
    // phone != null branch.
    val signalStrength = phone?.signalStrength ?: 0
    GlassmorphicCard(
        modifier = modifier,
        shape = AppShape.panel,
        padding = PaddingValues(AppTokens.Spacing.md),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(160.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // Insets the radius by 6 dp so the outer ring's 1.5 dp stroke is not clipped.
                    // In the 160 dp box this gives 80 − 6 = 74 dp.
                    val radius = min(size.width, size.height) / 2f - 6.dp.toPx()
                    // Draws three concentric rings at full, two-thirds and one-third of the radius
                    // as distance guides.
                    listOf(1f, 0.66f, 0.33f).forEach { ring ->
                        drawCircle(accent.copy(alpha = 0.20f), radius = radius * ring, center = center, style = Stroke(1.5.dp.toPx()))
                    }
                    drawArc(
                        color = accent.copy(alpha = 0.16f),
                        startAngle = sweepAngle,
                        sweepAngle = 50f,
                        useCenter = true,
                        topLeft = Offset(center.x - radius, center.y - radius),
                        size = Size(radius * 2f, radius * 2f),
                    )
                    // Subtracts 90 degrees because canvas angles start at three o'clock with y
                    // pointing down. This puts the line at twelve o'clock when sweepAngle is 0.
                    val sweepRadians = Math.toRadians((sweepAngle - 90f).toDouble())
                    drawLine(
                        color = accent,
                        start = center,
                        end = Offset(
                            center.x + cos(sweepRadians).toFloat() * radius,
                            center.y + sin(sweepRadians).toFloat() * radius,
                        ),
                        strokeWidth = 2.dp.toPx(),
                    )
                    if (phone != null) {
                        // Stronger signal places the blip closer to the centre.
                        val closeness = (signalStrength / 100f).coerceIn(0f, 1f)
                        // The radius shrinks as the signal rises: a strength of 75 gives 74 dp ×
                        // 0.25 = 18.5 dp from the centre, and 0 puts the blip on the outer ring.
                        val blipRadius = radius * (1f - closeness)
                        // Turns the blip at 0.35 of the sweep's rate, so it drifts more slowly
                        // than the sweep line.
                        val blipRadians = Math.toRadians((sweepAngle * 0.35f - 90f).toDouble())
                        val blip = Offset(
                            center.x + cos(blipRadians).toFloat() * blipRadius,
                            center.y + sin(blipRadians).toFloat() * blipRadius,
                        )
                        // The halo grows from 9 + 5 × 0.45 = 11.25 dp to 14 dp as the pulse rises,
                        // and its alpha grows from about 0.36 to 0.5. It is drawn before the solid
                        // 5 dp dot so the dot stays on top.
                        drawCircle(accent.copy(alpha = 0.25f + 0.25f * pulse), radius = 9.dp.toPx() + 5.dp.toPx() * pulse, center = blip)
                        drawCircle(accent, radius = 5.dp.toPx(), center = blip)
                    }
                }
            }
            Spacer(Modifier.height(AppTokens.Spacing.sm))
            Text(
                text = panelTitle,
                color = MaterialTheme.colorScheme.primary,
                fontSize = AppTokens.Type.titleLg,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = panelDescription,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTokens.Type.bodyMd,
                textAlign = TextAlign.Center,
            )
            if (phone != null) {
                Text(
                    text = "Signal strength ${phone.signalStrength}",
                    color = reading.color,
                    fontSize = AppTokens.Type.labelMd,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun NearbyPhoneCard(
    phone: NearbyPhone,
    accent: Color,
    nickname: String?,
    onClick: () -> Unit,
) {
    // Unlike the radar, this card always has a device, so the reading comes from a non-null
    // strength.
    val reading = FindMyPhoneSignal.reading(phone.signalStrength)
    // Trims the broadcast name and treats a blank result as no name, so whitespace-only names fall
    // through to the next choice.
    val originalName = phone.name?.trim()?.takeIf { it.isNotEmpty() }
    // Picks the name in this order: nickname, then the trimmed broadcast name, then a fixed
    // placeholder.
    val friendlyName = nickname ?: originalName ?: "Phone without a name"
    GlassmorphicCard(
        modifier = Modifier.testTag("bluetooth_finder_phone"),
        shape = AppShape.innerPanel,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
        ) {
            Icon(SellIcons.BluetoothSearch, contentDescription = null, tint = accent, modifier = Modifier.size(22.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = friendlyName,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTokens.Type.bodyLg,
                    fontWeight = FontWeight.Bold,
                )
                // Repeats the broadcast name only when a nickname is hiding it, so the user can
                // still tell which device the nickname belongs to.
                Text(
                    text = if (nickname != null && originalName != null) {
                        "$originalName is reporting ${phone.signalStrength}% signal strength."
                    } else {
                        "Reporting ${phone.signalStrength}% signal strength"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelMd,
                )
                Text(
                    text = reading.description,
                    color = reading.color,
                    fontSize = AppTokens.Type.labelSm,
                )
            }
            // The card itself is not clickable, so this button is the only way to reach onClick,
            // for example to rename the device.
            IconButton(
                modifier = Modifier.testTag("bluetooth_finder_name_phone"),
                onClick = onClick,
            ) {
                Icon(SellIcons.Tag, contentDescription = "Name this phone", tint = accent)
            }
        }
    }
}

@Composable
fun rememberBluetoothPermissions(): Array<String> = remember {
    buildList {
        // BLUETOOTH and BLUETOOTH_ADMIN are requested on every version, alongside the
        // version-specific set below.
        add(Manifest.permission.BLUETOOTH)
        add(Manifest.permission.BLUETOOTH_ADMIN)
        // Android 12 (API 31, S) brought in separate runtime permissions for scanning, connecting
        // and advertising.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
        } else {
            // Before Android 12, Bluetooth discovery needed location permission, so both location
            // levels are requested instead.
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }.toTypedArray()
}
