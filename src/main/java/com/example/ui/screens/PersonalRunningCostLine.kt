/*
 * One line of text under a metered personal feature's title: what the feature's local meter has
 * cost so far, counted from the time the caller started it, at the feature's live per-minute rate
 * from FeatureUsageTracker. It ticks once a second while shown.
 */
package com.example.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.util.FeatureUsageTracker
import kotlinx.coroutines.delay

/**
 * Shows "[label] · ₹cost (₹rate/min)" for the meter of [featureKey] started at [startTimeMillis].
 * Whole started minutes are charged, the same way the meter bills them.
 */
@Composable
fun PersonalRunningCostLine(
    featureKey: String,
    label: String,
    startTimeMillis: Long,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(startTimeMillis) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    val rate = FeatureUsageTracker.getRate(featureKey)
    val elapsedMs = (now.longValue - startTimeMillis).coerceAtLeast(0L)
    // A run of 61 seconds counts as 2 started minutes.
    val minutes = (elapsedMs + 59_999L) / 60_000L
    Text(
        text = "$label · ₹${FeatureUsageTracker.formatRate(minutes * rate)} (₹${FeatureUsageTracker.formatRate(rate)}/min)",
        modifier = modifier,
        color = color,
        style = MaterialTheme.typography.labelSmall,
    )
}
