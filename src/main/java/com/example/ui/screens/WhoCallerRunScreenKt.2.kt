/*
 * Draws the route map card for a run screen, choosing between a Tron-styled look and a plain
 * Material look through the tronStyle flag. The caller owns every piece of state; the content only
 * reads those states, so any change to recording, pause, fix or connectivity makes it recompose.
 * The map is laid down first and the hint and badges are stacked over it in one Box. Which
 * overlays appear depends on whether a route exists, whether recording is live, whether any GPS
 * fix is known and whether the device is online.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronChamferSurface
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronDeckRadarRing
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.tronAmber
import com.example.ui.theme.tronAmberBright
import com.example.ui.theme.tronDeepSpace
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronSurface
import com.example.ui.theme.tronTextBody
import java.util.Locale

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
            .then(if (tronStyle) Modifier.tronRadiantPlate(14.dp, tronSurface) else Modifier)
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
                                TronDeckRadarRing(Modifier.fillMaxSize(), tronGold, true)
                                TronIcon(
                                    Icons.Default.Map,
                                    null,
                                    Modifier.size(20.dp),
                                    tronGoldBright,
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            TronNeonText(
                                text = "No route yet",
                                color = tronGold,
                                glowColor = tronGoldBright,
                                style = TronType.displayName.copy(fontSize = 14.sp),
                                glowRadius = 8.dp,
                            )
                            Spacer(Modifier.height(5.dp))
                            // Centred text with a fixed 15 sp line height keeps the wrapped lines
                            // evenly spaced inside the narrow column.
                            Text(
                                "Start your run and the map will draw the path you travel, so you can always see where you have been.",
                                color = tronTextBody,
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
                        color = if (isRecording && !isPaused) tronGold else tronAmberBright,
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
                                        tronGoldBright.copy(alpha = 0.7f),
                                        1.dp,
                                        tronGold.copy(alpha = 0.2f),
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
                                color = tronGold,
                                glowColor = tronGoldBright,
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
                                        tronAmber.copy(alpha = 0.22f),
                                        tronAmberBright.copy(alpha = 0.85f),
                                        1.dp,
                                        tronAmber.copy(alpha = 0.28f),
                                        3.dp,
                                    )
                                )
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) {
                            // hudCaption with an amber glow sets this warning apart from the gold
                            // status badges.
                            TronNeonText(
                                text = "You're offline",
                                color = tronAmberBright,
                                glowColor = tronAmber,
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
                            color = if (tronStyle) tronGold else Color(0xFFF59E0B),
                        ) {
                            Text(
                                "You're offline",
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                color = if (tronStyle) tronDeepSpace else Color.Black,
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
