/*
 * Shows a card that lets the user opt in to shared CRM workspace sync, with a switch and a line
 * about its cost. The switch position is read from the CrmSharedWorkspaceSync.enabled state, which
 * is refreshed once when the card first appears. Flipping the switch writes the new value through
 * setEnabled on an IO coroutine. The cost line is rebuilt from FeatureUsageTracker whenever its
 * live-rate flow emits.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.util.FeatureUsageTracker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opt-in toggle for shared CRM workspace sync.
 *
 * The per-minute cost comes from the live rate for CLOUD_CRM_SYNC; if no rate is
 * set, a note about the plan is shown instead of a number.
 */
@Composable
fun CrmSharedWorkspaceToggle(
    modifier: Modifier = Modifier,
    onToggle: (Boolean) -> Unit = {},
) {
    // The composition's context is captured here and passed to both refresh and setEnabled.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState without an initial value means enabled is a StateFlow. The switch shows only
    // this value, so it moves only once setEnabled changes the flow, not at the moment of the tap.
    val enabled by CrmSharedWorkspaceSync.enabled.collectAsState()
    // The empty-map initial value gives the first composition something to read before the rate
    // flow emits.
    val liveRates by FeatureUsageTracker.liveRatesState.collectAsState(initial = emptyMap<String, Double>())

    // Refresh the sync state once.
    LaunchedEffect(Unit) {
        // LaunchedEffect is keyed on Unit, so this runs when the card enters composition, not on
        // recompositions. Whatever refresh does happens on Dispatchers.IO, off the main thread.
        withContext(Dispatchers.IO) {
            CrmSharedWorkspaceSync.refresh(context)
        }
    }

    // liveRates serves only as the remember key; the rate itself is read by name through getRate.
    // Each new map emission triggers a fresh lookup.
    val cloudCrmRate = remember(liveRates) {
        FeatureUsageTracker.getRate("CLOUD_CRM_SYNC")
    }
    // Only a positive rate is shown as a price. A rate of 0.0, or below zero, falls through to the
    // plan note instead.
    val costLine = remember(cloudCrmRate) {
        if (cloudCrmRate > 0.0) {
            "₹${FeatureUsageTracker.formatRate(cloudCrmRate)} a minute while it is on"
        } else {
            "Your plan tells you what this costs while it is on."
        }
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
            contentColor = MaterialTheme.colorScheme.onSurface
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // weight(1f) gives the text column all the width the switch does not need, so long
                // text wraps instead of pushing the switch off the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = "Shared Workspace Sync",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "Your contacts and your pipeline stay on this phone, " +
                            "and you can work on them with or without a connection. " +
                            "Turn this on to keep a copy in your shared workspace too, " +
                            "so everyone on your team sees the same list. It is billed while it is on.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // onToggle fires right away with the requested value, before the launched
                // setEnabled call has finished.
                Switch(
                    checked = enabled,
                    onCheckedChange = { wanted ->
                        scope.launch(Dispatchers.IO) {
                            // The coroutine belongs to rememberCoroutineScope, so it is cancelled
                            // if the card leaves composition before the write completes.
                            CrmSharedWorkspaceSync.setEnabled(context, wanted)
                        }
                        onToggle(wanted)
                    },
                    modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                )
            }

            // Always shows the per-minute cost, or a note when no rate is set.
            Text(
                text = costLine,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
