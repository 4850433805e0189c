/*
 * Lays out the run-tracking screen as a single column: a header with back button, title, status
 * line and running-cost line, then a map card, a row of three metric cards, and a wrapping group
 * of action buttons. The height of the enclosing BoxWithConstraintsScope drives two choices:
 * whether the column scrolls, and how tall the map card is. The state holders and callbacks passed
 * in are read here for the header text and metrics, and are handed on unchanged to
 * WhoCallerRunCardContent and WhoCallerRunFlowContent along with the receiver scope of their
 * container.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.tronAmberBright
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronHotWhite
import com.example.ui.theme.tronSurface
import com.example.ui.theme.tronTextSecondary
import java.util.Locale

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
    runCost: Long,
    runActiveState: MutableState<Boolean>,
    entries: List<TrackedLocationEntity>,
    showDetails: Boolean,
    details: List<*>,
    isGpsEnabled: MutableState<Boolean>,
    gpsFrequencyMinutes: MutableState<Int>,
    shouldShowPlaceOnMap: State<Boolean>,
    targetLat: MutableState<Double>,
    targetLon: MutableState<Double>,
    distance: Float,
    calories: Int,
    elapsedState: MutableLongState,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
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
                        color = tronGold,
                        glowColor = tronGoldBright,
                        style = TronType.displayName.copy(fontSize = 20.sp),
                        glowRadius = 12.dp
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    RunStatusBadge(text = "GPS RADAR", color = tronGold)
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
                    text = if (runActiveState.value) "Active Outdoor Run • Live Map Tracking"
                    else "Outdoor GPS Workout & Trail Tracker",
                    style = if (isTron) TronType.body.copy(fontSize = 12.sp)
                    else MaterialTheme.typography.bodySmall,
                    color = if (isTron) tronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant
                )
                // runCost is passed through as the amount, with a fixed feature id and label. Its
                // colour follows the same theme choice as the subtitle.
                PersonalRunningCostLine(
                    featureId = "WHOCALLER_RUN",
                    label = "Run running",
                    amount = runCost,
                    color = if (isTron) tronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant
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
                containerColor = if (isTron) tronSurface else Color(0xFF0B132B)
            ),
            border = BorderStroke(
                1.2.dp,
                (if (isTron) tronGoldBright else Color(0xFF0071E3))
                    .copy(alpha = if (isTron) 0.55f else 0.4f)
            )
        ) {
            // The last argument is the Card's ColumnScope, so the content can use column-scoped
            // modifiers inside the card.
            WhoCallerRunCardContent(
                isTron, entries, showDetails, details, runActiveState,
                isGpsEnabled, gpsFrequencyMinutes, shouldShowPlaceOnMap, targetLat, targetLon, this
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
                value = String.format(Locale.US, "%.2f", distance),
                unit = "kilometers",
                tronColor = tronGold,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f)
            )
            RunMetricCard(
                label = "TIME",
                value = String.format(Locale.US, "%02d:%02d", elapsedState.longValue / 60, elapsedState.longValue % 60),
                unit = "duration",
                tronColor = tronHotWhite,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f)
            )
            // Each card has weight 1f, so the three cards split the row width equally after the
            // two 10dp gaps.
            RunMetricCard(
                label = "CALORIES",
                value = "$calories",
                unit = "kcal",
                tronColor = tronAmberBright,
                color = Color(0xFFEA580C),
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
            WhoCallerRunFlowContent(
                isTron, onAction1, onAction2, onAction3, runActiveState, isGpsEnabled, this
            )
        }
    }
}
