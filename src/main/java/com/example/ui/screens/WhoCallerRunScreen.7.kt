/*
 * Builds the body of a run summary dialog: one column holding a caption, a fixed-height card that
 * hosts a caller-supplied route map with a label overlaid in its bottom-right corner, and a row of
 * distance, time and calorie readouts taken from a CompletedRunSnapshot. The tronStyle flag is
 * checked at each element and switches it between the Tron theme components and plain Material3
 * text, cards and surfaces. The composable keeps no state, so it redraws from its parameters
 * alone, and the caller decides what routeMap draws.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronChamferSurface
import com.example.ui.components.TronHudCaption
import com.example.ui.components.TronNeonText
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.tronAmber
import com.example.ui.theme.tronAmberBright
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronHotWhite
import com.example.ui.theme.tronSurface
import com.example.ui.theme.tronTextSecondary
import java.util.Locale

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
                    color = if (tronStyle) tronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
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
                        containerColor = if (tronStyle) tronSurface else Color(0xFF0B132B)
                    ),
                    border = BorderStroke(
                        1.2.dp,
                        if (tronStyle) tronGoldBright.copy(alpha = 0.55f) else Color(0xFF0071E3).copy(alpha = 0.5f)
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
                                        cornerDp = 14.dp,
                                        plate = Color(0xFF0B132B)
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
                                            cornerDp = 8.dp,
                                            fill = Color(0xFF05070F).copy(alpha = 0.86f),
                                            border = tronGoldBright.copy(alpha = 0.7f),
                                            borderWidth = 1.dp,
                                            glow = tronGold.copy(alpha = 0.2f),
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
                                    primary = tronGold,
                                    secondary = tronGoldBright,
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
                            TronHudCaption("DISTANCE", color = tronTextSecondary)
                            // Metres are divided by 1000f and shown with two decimals, so 5234
                            // becomes "5.23 km"; Locale.US keeps the decimal point a dot whatever
                            // the device locale is.
                            TronNeonText(
                                text = String.format(Locale.US, "%.2f km", snapshot.distanceMeters / 1000f),
                                primary = tronGold,
                                secondary = tronGoldBright,
                                style = TronType.displayNumber.copy(fontSize = 16.sp),
                                glowRadius = 8.dp
                            )
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            TronHudCaption("TIME", color = tronTextSecondary)
                            // Minutes come from integer division and seconds from the remainder,
                            // with %02d padding each to two digits: 3725 seconds gives 62 and 5,
                            // shown as "62:05". Minutes are never folded into hours.
                            TronNeonText(
                                text = String.format(Locale.US, "%02d:%02d", snapshot.durationSeconds / 60, snapshot.durationSeconds % 60),
                                primary = tronHotWhite,
                                secondary = tronGoldBright,
                                style = TronType.displayNumber.copy(fontSize = 16.sp),
                                glowRadius = 8.dp
                            )
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            TronHudCaption("CALORIES", color = tronTextSecondary)
                            // Calories are put into the string exactly as the snapshot holds them,
                            // with no rounding or formatting, followed by " kcal".
                            TronNeonText(
                                text = "${snapshot.calories} kcal",
                                primary = tronAmberBright,
                                secondary = tronAmber,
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
