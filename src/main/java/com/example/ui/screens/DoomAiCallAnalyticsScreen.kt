/*
 * Builds a scrollable call-analytics screen that opens the call-log database and re-runs an
 * analytics collection over the stored logs whenever the chosen range, the custom days or a retry
 * counter change. The collector reports back through callbacks into local state: the window (title
 * and phrase), the WhatsApp channel summary, the report, the reading flag and the failure flag.
 * That state picks one of four outcomes: a failure card, a reading card, an empty report or the
 * full dashboard. Choosing the custom range opens a dialog that hands off to one of two date
 * pickers, and each pick returns to the dialog so the other day can be set.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.data.db.WhoCallerDatabase
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiSection
import com.example.util.WhatsAppCallTracker
import java.text.DateFormat
import java.util.Date

private const val DAYS_SHOWN = 14

/** Call analytics screen in the DOOM AI look. */
@Composable
fun DoomAiCallAnalyticsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembering the handle and the flow keeps the same flow object across recompositions, so the
    // effect keyed on logsFlow is not restarted by each recomposition.
    val database = remember { WhoCallerDatabase.getDatabase(context) }
    val logsFlow = remember { database.callLogDao().getAllCallLogs() }

    var range by remember { mutableStateOf(CallAnalyticsRange.TODAY) }
    var customStart by remember { mutableStateOf<Long?>(null) }
    var customEnd by remember { mutableStateOf<Long?>(null) }
    var pickingRange by remember { mutableStateOf(false) }
    var pickingStart by remember { mutableStateOf(false) }
    var pickingEnd by remember { mutableStateOf(false) }
    // Seeded from the initial range so the masthead has a title before the first collection. After
    // that it changes only through onWindow, so it follows whatever the collector reports.
    var window by remember {
        mutableStateOf(buildAnalyticsWindow(range, customStart, customEnd))
    }

    var report by remember { mutableStateOf<CallAnalytics?>(null) }
    // Starts true so the first frame shows the reading card rather than an empty report.
    var reading by remember { mutableStateOf(true) }
    var channels by remember { mutableStateOf<WhatsAppCallTracker.ChannelSummary?>(null) }

    var readFailed by remember { mutableStateOf(false) }
    // Used only as an effect key: each press of retry increments it, for example from 0 to 1,
    // which cancels and restarts the collection.
    var retryNonce by remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-reads the call history whenever the range or the retry counter changes,
    // and only while the screen is at least started.
    LaunchedEffect(range, customStart, customEnd, logsFlow, lifecycleOwner, retryNonce) {
        // Reset before collecting so a retry replaces the failure card with the reading card at
        // once.
        reading = true
        readFailed = false
        // Suspends until the lifecycle reaches STARTED, cancels the block when it drops below
        // that, and runs it again on the next start.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Range and days are passed as lambdas so the collector can read their current values
            // when it needs them. Results come back only through the callbacks.
            collectCallAnalytics(
                logsFlow = logsFlow, rangeState = { range },
                customStartState = { customStart }, customEndState = { customEnd },
                onWindow = { window = it }, onChannels = { channels = it },
                onReport = { report = it }, onReading = { reading = it }, onReadFailed = { readFailed = it }
            )
        }
    }

    val look = doomAiLook()
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        look.field(Modifier.fillMaxSize())
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppTokens.Spacing.lg, vertical = AppTokens.Spacing.sm)
                .padding(bottom = 72.dp),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.md),
            horizontalAlignment = Alignment.Start
        ) {
            look.masthead(window.title, eyebrow = look.section(DoomAiSection.HEADLINE))
            // Picking CUSTOM switches the range and opens the dialog together, so the collection
            // restarts before any day is chosen, possibly with both days still null.
            RangeChooser(look, range) { picked ->
                range = picked
                if (picked == CallAnalyticsRange.CUSTOM) pickingRange = true
            }
            if (range == CallAnalyticsRange.CUSTOM) {
                // Clicking the card reopens the dialog so either day can be changed.
                CustomRangeCard(look, customStart, customEnd) { pickingRange = true }
            }

            val current = report
            when {
                // A failed read gets its own card instead of looking like a range
                // with no calls.
                readFailed -> ReadingFailedCard(look) { retryNonce++ }
                // A null report covers the time before the first result arrives. The reading flag
                // covers each reload, during which the previous report is hidden.
                current == null || reading -> ReadingHistoryCard(look)
                !current.hasCalls -> {
                    EmptyReportCard(look, windowPhrase = window.phrase)
                    // The channel summary arrives separately from the report, so it is still shown
                    // when the range has no logged calls.
                    WhatsAppChannelsCard(look, channels, window.phrase)
                }
                else -> CallAnalyticsDashboard(look, current, channels, window.phrase)
            }
        }
        // Drawn last, so it sits above the scrolling content, while the field drawn first stays
        // behind it.
        look.veil(Modifier.fillMaxSize())
    }

    // Custom range dialog: each day opens its own date picker.
    if (pickingRange) {
        // Done only confirms the CUSTOM range and closes the dialog. The days were already stored
        // by the pickers, and Cancel leaves them stored as well.
        TronConsoleAlertDialog(
            onDismissRequest = { pickingRange = false },
            confirmButton = {
                TextButton(onClick = {
                    range = CallAnalyticsRange.CUSTOM
                    pickingRange = false
                }) { Text("Done") }
            },
            dismissButton = {
                TextButton(onClick = { pickingRange = false }) { Text("Cancel") }
            },
            title = {
                Text(text = "Your dates")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)) {
                    Text(
                        text = "Choose the first day, then the last, for a report over " +
                            "any range you like."
                    )
                    // Closes the dialog before opening the picker so only one of them is on screen
                    // at a time.
                    TextButton(onClick = {
                        pickingRange = false
                        pickingStart = true
                    }) {
                        Text(
                            text = "First day: " +
                                (customStart?.let { DateFormat.getDateInstance().format(Date(it)) } ?: "not set")
                        )
                    }
                    TextButton(onClick = {
                        pickingRange = false
                        pickingEnd = true
                    }) {
                        Text(
                            text = "Last day: " +
                                (customEnd?.let { DateFormat.getDateInstance().format(Date(it)) } ?: "not set")
                        )
                    }
                }
            }
        )
    }

    DatePickerHost(
        show = pickingStart,
        initialMillis = customStart ?: System.currentTimeMillis(),
        onPicked = { millis ->
            customStart = millis
            pickingStart = false
            // Back to the range dialog to pick the other day.
            pickingRange = true
        },
        onDismiss = { pickingStart = false }
    )
    // Starts at the chosen last day, otherwise at the first day, otherwise now, so setting the end
    // after the start opens the picker on the start date.
    DatePickerHost(
        show = pickingEnd,
        initialMillis = customEnd ?: customStart ?: System.currentTimeMillis(),
        onPicked = { millis ->
            customEnd = millis
            pickingEnd = false
            pickingRange = true
        },
        onDismiss = { pickingEnd = false }
    )
}

/** The selectable ranges and their labels, in display order. */
private val RANGE_OPTIONS = listOf(
    CallAnalyticsRange.TODAY to "Today",
    CallAnalyticsRange.YESTERDAY to "Yesterday",
    CallAnalyticsRange.WEEK to "7 days",
    CallAnalyticsRange.MONTH to "30 days",
    CallAnalyticsRange.ALL_TIME to "All time",
    CallAnalyticsRange.CUSTOM to "Your dates",
)
