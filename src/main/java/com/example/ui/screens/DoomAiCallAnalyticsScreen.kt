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

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.ui.components.TronChamferSurface
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.components.TronHudOverlay
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiHueScheme
import com.example.ui.theme.DoomAiPalette
import com.example.ui.theme.DoomAiSection
import com.example.ui.theme.TronAngularShape
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.doomAiPlatedSurface
import com.example.util.WhatsAppCallTracker
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.withContext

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
                    EmptyReportCard(look, window.phrase)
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
        visible = pickingStart,
        selected = customStart ?: System.currentTimeMillis(),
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
        visible = pickingEnd,
        selected = customEnd ?: customStart ?: System.currentTimeMillis(),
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

/*
 * Composable pieces for a call-analytics screen's custom date-range sheet, plus thin wrappers that
 * read or write Compose MutableState, a theme-aware look builder and colour helpers. The caller
 * owns every flag and value and passes them in as MutableState, so a write here recomposes
 * whatever reads that state. Tapping a date row raises a picker flag and lowers the sheet flag.
 * "Show me" stores the CUSTOM range and clears the flag it was given. "Not now" only clears the
 * sheet flag.
 */
/**
 * The wrappers below do nothing but get or set .value. A set done through them is an ordinary
 * snapshot write, so every composable reading that state recomposes.
 */
private fun selectedRangeOf(state: MutableState<CallAnalyticsRange>): CallAnalyticsRange = state.value

private fun setRange(state: MutableState<CallAnalyticsRange>, range: CallAnalyticsRange) {
    state.value = range
}

private fun startDateOf(state: MutableState<Long?>): Long? = state.value

private fun endDateOf(state: MutableState<Long?>): Long? = state.value

private fun isFilterOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFilterOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isCustomOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setCustomOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun windowOf(state: MutableState<AnalyticsWindow>): AnalyticsWindow = state.value

private fun analyticsOf(state: MutableState<CallAnalytics?>): CallAnalytics? = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun summaryOf(
    state: MutableState<WhatsAppCallTracker.ChannelSummary?>
): WhatsAppCallTracker.ChannelSummary? = state.value

private fun isSummaryLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setSummaryLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun selectedIndexOf(state: MutableState<Int>): Int = state.value

private fun setSelectedIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

@Composable
private fun customRangeTitle(look: DoomAiLook, hue: DoomAiHue) {
    look.heading("Your own dates", hue)
}

@Composable
private fun customRangeBody(
    look: DoomAiLook,
    scheme: DoomAiHueScheme,
    startDate: Long?,
    endDate: Long?,
    startPickerOpen: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
    endPickerOpen: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)) {
        // The hint sits above two DateRow entries that share one click pattern: each raises its
        // own picker flag and then lowers the sheet flag.
        Text(
            text = "Choose the first and the last day you want to see.",
            color = scheme.text.body,
            style = look.bodyStyle()
        )
        // Opening a date picker closes the range sheet.
        DateRow(look, "From", startDate?.let { dayLabel(it) } ?: "Choose a day") {
            // The start row raises its flag through setMenuOpen and the end row through
            // setCustomOpen. Both only assign true to the state passed in.
            setMenuOpen(startPickerOpen, true)
            setFilterOpen(sheetOpen, false)
        }
        DateRow(look, "To", endDate?.let { dayLabel(it) } ?: "Choose a day") {
            setCustomOpen(endPickerOpen, true)
            setFilterOpen(sheetOpen, false)
        }
    }
}

@Composable
private fun showMeButton(
    scheme: DoomAiHueScheme,
    rangeState: MutableState<CallAnalyticsRange>,
    pickerOpen: MutableState<Boolean>
) {
    // The 48 dp minimum height keeps the tap target usable. Padding comes after clickable, so the
    // padded area also responds to taps.
    Text(
        text = "Show me",
        style = MaterialTheme.typography.labelLarge,
        color = scheme.accent,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable {
                // Only the range kind is stored here. This button reads no dates, and it takes its
                // values from no other state.
                setRange(rangeState, CallAnalyticsRange.CUSTOM)
                setFilterOpen(pickerOpen, false)
            }
            .padding(horizontal = AppTokens.Spacing.sm)
    )
}

@Composable
private fun notNowButton(scheme: DoomAiHueScheme, sheetOpen: MutableState<Boolean>) {
    // This button dismisses the sheet without changing the range, start date or end date.
    Text(
        text = "Not now",
        style = MaterialTheme.typography.labelLarge,
        color = scheme.text.caption,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable { setFilterOpen(sheetOpen, false) }
            .padding(horizontal = AppTokens.Spacing.sm)
    )
}

/** Assemble the look for the active palette off the live theme style. */
@Composable
private fun doomAiLook(): DoomAiLook {
    // The console flag decides two things: which base palette is used, and which DoomAiLook
    // implementation is built.
    val console = WhoCallerThemeStyle.isTron()
    val base = if (console) DoomAiPalette.tron else DoomAiPalette.ordinary()
    val pagePalette = DoomAiPagePalette.forSurface(base.surface)
    // The base palette is copied with the page palette's ink, so the scheme's text colours follow
    // the palette derived from the base surface.
    val scheme = base.copy(pagePalette.ink)
    // The look is rebuilt only when the console flag, scheme or page palette changes. Switching
    // theme style therefore gives a fresh look, while ordinary recompositions reuse the old one.
    return remember(console, scheme, pagePalette) {
        if (console) {
            ConsoleLook(scheme, pagePalette)
        } else {
            OrdinaryLook(scheme, pagePalette)
        }
    }
}

/** Plates [core] onto [surface] at the given [strength]. */
private fun doomAiPlate(surface: Color, core: Color, strength: Float): Color =
    doomAiPlatedSurface(surface, core, strength)

/** A hue from a series, wrapping the index around; transparent when the series is empty. */
private fun List<DoomAiPartColours>.hueAt(index: Int): DoomAiPartColours =
    if (isEmpty()) DoomAiPartColours(
        Color.Transparent,
        Color.Transparent,
        Color.Transparent,
        Color.Transparent
    ) else {
        // Kotlin's % keeps the sign of the dividend, so the extra + size and second % map negative
        // indices forward. With size 3, index -1 gives -1 % 3 = -1, then +3 = 2, then 2 % 3 = 2,
        // which is the last entry. Index 4 gives entry 1.
        this[((index % size) + size) % size]
    }

/** Content inset for a panel: extra-large spacing when [console] is set, large otherwise. */
@Composable
internal fun panelInset(console: Boolean): Dp =
    if (console) AppTokens.Spacing.xl else AppTokens.Spacing.lg

/*
 * Builds the smaller pieces of the call analytics screen: a strip of date-range chips, a card
 * showing custom dates, an empty-report card and a loading card. Each piece takes a DoomAiLook,
 * picks a section hue from it and builds its content through that look's panel, heading, chip and
 * insight helpers. None of them holds state. The selected range, the dates and the callbacks all
 * come from the caller.
 */
/**
 * The date-range strip. A [FlowRow] wraps the chips onto further lines when they don't fit
 * on one.
 */
@Composable
private fun RangeChooser(
    look: DoomAiLook,
    selected: CallAnalyticsRange,
    onSelect: (CallAnalyticsRange) -> Unit,
) {
    val section = look.section(DoomAiSection.HEADLINE)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
        verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
    ) {
        // Each entry splits into a range and its label. A chip is highlighted when its range
        // equals selected. Tapping only reports the range through onSelect, so the caller must
        // pass the new selection back in for the highlight to move.
        RANGE_OPTIONS.forEach { (range, label) ->
            look.chip(
                label = label,
                selected = selected == range,
                hue = section,
                onClick = { onSelect(range) },
            )
        }
    }
}

/** Shows the picked dates and offers to change them. */
@Composable
private fun CustomRangeCard(
    look: DoomAiLook,
    startMillis: Long?,
    endMillis: Long?,
    onChange: () -> Unit,
) {
    val scheme = look.scheme
    val section = look.section(DoomAiSection.HEADLINE)

    look.panel(modifier = Modifier, hue = section) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)) {
            look.symbol(Icons.Default.CalendarMonth, null, section, AppTokens.Icon.md)
            look.heading("Your dates", section)
        }
        // dayLabel runs only on a non-null value. With startMillis null and endMillis set, the
        // line reads "From the first day to" followed by the end date's label.
        val start = startMillis?.let(::dayLabel) ?: "the first day"
        val end = endMillis?.let(::dayLabel) ?: "the last day"
        Text("From $start to $end", style = look.bodyStyle(), color = scheme.text.body)
        look.action("Change the dates", onChange)
    }
}

/** Shown when there are no calls to report. */
@Composable
private fun EmptyReportCard(look: DoomAiLook, rangeLabel: String) {
    // Uses the OUTCOME hue, while the other pieces use HEADLINE.
    val section = look.section(DoomAiSection.OUTCOME)
    look.panel(modifier = Modifier, hue = section, compact = true) {
        look.symbol(Icons.Default.Insights, null, section, AppTokens.Icon.xl)
        look.heading("No calls yet", section)
        // The fixed sentence follows a newline, so it starts on its own line below the range
        // caption.
        look.insight(
            emptyStateCaption(rangeLabel) +
                "\nWhen calls come in, this page will show you what they add up to.",
            section,
        )
    }
}

/** Shown while the call history is being read. */
@Composable
private fun ReadingHistoryCard(look: DoomAiLook) {
    val scheme = look.scheme
    val section = look.section(DoomAiSection.HEADLINE)
    look.panel(modifier = Modifier, hue = section, compact = true) {
        // No progress value is passed, so the spinner is indeterminate while the history loads.
        CircularProgressIndicator(
            modifier = Modifier.size(AppTokens.Icon.lg),
            color = scheme.accent,
            strokeWidth = 2.dp,
        )
        look.heading("Reading your call history", section)
        look.insight(
            "This stays on your phone. Nothing about your calls is sent anywhere.",
            section,
        )
    }
}

/*
 * Renders the call analytics screen body from a CallAnalytics result and a WhatsApp channel
 * summary. It shows either a failure card, whose only action hands control back through a retry
 * callback, or a dashboard of five chapter headings, each followed by its cards in a fixed
 * top-to-bottom order. Every visual primitive comes from the shared DoomAiLook. The headline
 * chapter opens with a grid of six figure tiles whose column count follows the available width.
 */
/**
 * The calm message card shown when the call register could not be read.
 */
@Composable
private fun ReadingFailedCard(
    look: DoomAiLook,
    onTryAgain: () -> Unit,
) {
    // One hue, taken from the headline section, tints the panel, icon, heading and text alike, so
    // the card reads as a single unit.
    val hue = look.section(DoomAiSection.HEADLINE)
    look.panel(Modifier, hue, true) {
        look.symbol(Icons.Default.Insights, null, hue, AppTokens.Icon.xl)
        look.heading("Your call history could not be read", hue)
        look.insight(
            "Nothing is wrong with your calls. The phone would not hand them over this " +
                "time, so this page has nothing to show yet.",
            hue,
        )
        // The card does no retrying itself: the callback is invoked as is, and the caller decides
        // what reading again means.
        look.action("Try again", onTryAgain)
    }
}

/** The data payload: five chapters in story order. */
@Composable
private fun CallAnalyticsDashboard(
    look: DoomAiLook,
    analytics: CallAnalytics,
    summary: WhatsAppCallTracker.ChannelSummary?,
    label: String,
) {
    // Each chapter heading must come before its cards, because the cards are emitted in sequence
    // beneath whatever was drawn last.
    look.chapter(DoomAiChapter.HEADLINE)
    KpiBand(look, analytics)
    WeekOnWeekCard(look, analytics)

    look.chapter(DoomAiChapter.OUTCOME)
    OutcomeMixCard(look, analytics)
    // The label string goes only to the cards that take it; the others draw from analytics alone.
    OutcomeFactsCard(look, analytics, label)
    AnswerCard(look, analytics)

    look.chapter(DoomAiChapter.CALLERS)
    TopCallersCard(look, analytics, label)
    HardToReachCard(look, analytics)

    look.chapter(DoomAiChapter.TIMING)
    DailyTrendCard(look, analytics)
    HourOfDayCard(look, analytics)
    WeekdayChartCard(look, analytics)
    RhythmCard(look, analytics, label)

    look.chapter(DoomAiChapter.CHANNELS)
    // The channel summary is used only here, at the end of the story.
    WhatsAppChannelsCard(look, summary, label)
}

/**
 * The vital signs under the headline chapter heading: six tiles in a responsive grid
 * (3/2/1 columns) — all at once when space allows, stepping down only as the
 * screen narrows, instead of hiding tiles.
 */
@Composable
private fun KpiBand(
    look: DoomAiLook,
    analytics: CallAnalytics,
) {
    val insight = analytics.insight
    // List order is grid order: tiles fill rows left to right, so Calls always sits top-left. Each
    // caption compares a count with totalCalls, except the People tile, whose caption describes
    // repeat callers instead.
    val tiles = listOf(
        KpiTileData(
            label = "Calls",
            value = analytics.totalCalls.toString(),
            note = trendWindowLabel(analytics.trend),
            section = DoomAiSection.HEADLINE,
        ),
        KpiTileData(
            label = "Picked up",
            value = insight.answeredCalls.toString(),
            note = partCountCaption(insight.answeredCalls, analytics.totalCalls),
            section = DoomAiSection.OUTCOME,
        ),
        KpiTileData(
            label = "Not picked up",
            value = analytics.notPickedUp.toString(),
            note = partCountCaption(analytics.notPickedUp, analytics.totalCalls),
            section = DoomAiSection.TIMING,
        ),
        KpiTileData(
            label = "People",
            value = analytics.uniquePeople.toString(),
            note = repeatPeopleCaption(analytics.repeatPeople),
            section = DoomAiSection.CALLERS,
        ),
        KpiTileData(
            label = "Spam",
            value = analytics.spam.toString(),
            note = partCountCaption(analytics.spam, analytics.totalCalls),
            section = DoomAiSection.SPAM,
        ),
        KpiTileData(
            label = "Turned away",
            value = analytics.blocked.toString(),
            note = partCountCaption(analytics.blocked, analytics.totalCalls),
            section = DoomAiSection.BLOCKED,
        ),
    )
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Example: a 400dp width falls between the two bounds and gives 2 columns, 279dp gives 1,
        // and exactly 620dp already gives 3.
        val columns = when {
            maxWidth < 280.dp -> 1
            maxWidth >= 620.dp -> 3
            else -> 2
        }
        // Each row is a fill-width Row whose cells take equal widths and equal
        // height (IntrinsicSize.Min row + fillMaxHeight cells).
        Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)) {
            // Six tiles split evenly into 3, 2 or 1 columns, giving 2, 3 or 6 full rows. If the
            // tile count did not divide evenly, the last row would hold fewer tiles and each would
            // widen to fill it.
            for (rowTiles in tiles.chunked(columns)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                    // Cells carry unequal content (a tile without a caption is
                    // shorter than one with one); they stack from the top and
                    // stretch into the shared row height rather than centering,
                    // so all tiles in a row share their top edge.
                    verticalAlignment = Alignment.Top,
                ) {
                    for (data in rowTiles) {
                        // Equal weight shares the row width left after spacing evenly among the
                        // tiles actually present in this row.
                        KpiTile(look, data, modifier = Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
        }
    }
}

/*
 * Builds the call analytics pieces of the screen: a KPI tile and a week-on-week card with a
 * paired-bar chart. WeekOnWeekCard reads a CallTrend and shows a heading, a caption, the chart, an
 * optional colour key and fact rows. The chart composable finds the peak and a spoken summary,
 * then hands drawing to a DrawScope extension that lays out one slot per day. All colours and text
 * styles come from the DoomAiLook passed down from the caller.
 */
@Composable
private fun KpiTile(
    look: DoomAiLook,
    data: KpiTileData,
    modifier: Modifier = Modifier,
) {
    // The tile's accent colour is looked up from the data's section, so each tile's figure matches
    // its section colour.
    val hue = look.section(data.section)
    look.tile(modifier = modifier, hue = hue) {
        Text(
            data.label,
            style = look.bodyStyle().copy(fontWeight = FontWeight.Medium),
            color = look.scheme.text.caption,
            maxLines = 2,
        )
        look.figure(
            text = data.value,
            style = look.numberStyle().copy(fontSize = AppTokens.Type.titleLg, fontWeight = FontWeight.Bold),
            hue = hue,
        )
        Text(data.note, style = look.chartLabelStyle(), color = look.scheme.text.caption)
    }
}

@Composable
private fun WeekOnWeekCard(look: DoomAiLook, analytics: CallAnalytics) {
    val trend = analytics.trend
    val hue = look.section(DoomAiSection.TREND)
    // Talking-time rows take the VOLUME section colour, while call-count rows keep the TREND
    // colour.
    val amber = look.section(DoomAiSection.VOLUME)

    look.panel(modifier = Modifier, hue = hue) {
        look.heading("Your last 7 days against the 7 days before", hue = hue)
        look.insight(trendCaption(trend), hue = hue)

        WeekComparisonChart(look, trend)

        // Key for the two bar colours, only when there is a week to compare against.
        if (trend.hasComparison) {
            ChartKeyRow(
                look,
                listOf(
                    "7 days before" to look.soft(DoomAiSection.TREND),
                    "Last 7 days" to hue.core,
                ),
            )
        }

        FactRow(look, "Calls in your last 7 days", trend.currentCalls.toString(), hue)
        // Rows for the earlier week and for the changes appear only when trend.hasComparison is
        // true. The current week's counts always show.
        if (trend.hasComparison) {
            FactRow(look, "Calls in the 7 days before", trend.previousCalls.toString(), hue)
            FactRow(look, "The change in calls", trendChangeLabel(trend), hue)
        }
        FactRow(look, "Time talking in your last 7 days", friendlyMinutes(trend.currentTalkSeconds), amber)
        if (trend.hasComparison) {
            FactRow(look, "The change in talking time", talkChangeLabel(trend), amber)
        }
    }
}

/**
 * Paired bars per day: the 7 days before and the last 7 days.
 */
@Composable
private fun WeekComparisonChart(look: DoomAiLook, trend: CallTrend) {
    val scheme = look.scheme
    val hue = look.section(DoomAiSection.TREND)
    val measurer = rememberTextMeasurer()
    val labelStyle = look.chartLabelStyle().copy(color = scheme.text.caption)
    val current = trend.currentDays
    val previous = trend.previousDays
    // The peak spans both weeks, so both sets of bars share one scale. Either list may be empty,
    // and an empty list counts as 0.
    val peak = maxOf(
        current.maxOfOrNull { it.calls } ?: 0,
        previous.maxOfOrNull { it.calls } ?: 0,
    )
    // Returning here, before the Canvas, keeps the drawing code from dividing by a zero day count
    // or a zero peak. If the last 7 days are empty, this text shows even when the week before had
    // calls.
    if (current.isEmpty() || peak <= 0) {
        Text("No calls in the last 7 days.", style = look.bodyStyle(), color = scheme.text.caption)
        return
    }

    // Spoken summary of the chart for screen readers.
    val summary = remember(current, previous) {
        "A chart of ${current.size} days. The busiest day had $peak " +
            if (peak == 1) "call." else "calls."
    }
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(124.dp)
            .semantics { contentDescription = summary },
    ) {
        drawWeekComparison(current, previous, measurer, labelStyle, peak, look, hue)
    }
}

private fun DrawScope.drawWeekComparison(
    current: List<TrendDay>,
    previous: List<TrendDay>,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    peak: Int,
    look: DoomAiLook,
    hue: DoomAiHue,
) {
    val scheme = look.scheme
    val count = current.size
    // The top 18 px are kept as headroom above the tallest bar, and the bottom 34 px hold the day
    // labels under the axis.
    val top = 18f
    val bottom = size.height - 34f
    val track = bottom - top
    // The width is split into count equal slots, each shrunk by 1 px on both sides. For example, a
    // width of 700 and a count of 7 give slot 0 as 1 to 99.
    fun slot(index: Int): Pair<Float, Float> {
        val start = index * size.width / count
        val end = (index + 1) * size.width / count
        return start.toFloat() + 1f to end.toFloat() - 1f
    }
    drawLine(scheme.border, Offset(0f, bottom), Offset(size.width, bottom), strokeWidth = 1f)

    // Two bars to a slot: the 7 days before, then the last 7 days.
    val soft = look.soft(DoomAiSection.TREND)
    // The layout follows the current days. A missing earlier day counts as zero, through
    // getOrNull.
    current.indices.forEach { index ->
        val (from, to) = slot(index)
        // Each bar takes 42% of the slot, and the pair is centred with a 2 px gap. For a 98 px
        // slot starting at 1: room is 41.16, span is 84.32, and start is 7.84.
        val room = (to - from) * 0.42f
        val gap = 2f
        val span = room * 2f + gap
        val start = from + (to - from - span) / 2f
        val previousCalls = previous.getOrNull(index)?.calls ?: 0
        val currentCalls = current[index].calls
        // Bars with zero calls are skipped rather than drawn with zero height.
        if (previousCalls > 0) {
            // Heights scale linearly against the shared peak. For example, a track of 90, 3 calls
            // and a peak of 6 give a 45 px bar.
            val h = track * previousCalls / peak
            drawRoundRect(
                soft,
                topLeft = Offset(start, bottom - h),
                size = Size(room, h),
                cornerRadius = CornerRadius(3f, 3f),
            )
        }
        if (currentCalls > 0) {
            val h = track * currentCalls / peak
            drawRoundRect(
                hue.core,
                topLeft = Offset(start + room + gap, bottom - h),
                size = Size(room, h),
                cornerRadius = CornerRadius(3f, 3f),
            )
        }
        // Each label is measured so it can be centred on the whole slot, 5 px below the axis.
        val label = current[index].label
        val bounds = measurer.measure(label, labelStyle).size
        drawText(
            measurer,
            label,
            style = labelStyle,
            topLeft = Offset(
                x = (from + to - bounds.width) / 2f,
                y = bottom + 5f,
            ),
        )
    }
}


@Composable
private fun CallerRow(
    look: DoomAiLook,
    summary: CallerSummary,
    maxCount: Int,
    hue: DoomAiHue,
    position: Int,
) {
    val scheme = look.scheme
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 18dp width keeps every name and bar starting at the same x position whatever
        // the rank.
        Text(
            text = position.toString(),
            color = scheme.text.caption,
            style = look.bodyStyle(),
            maxLines = 1,
            modifier = Modifier.width(18.dp),
        )
        // Weight 1 gives the name and bar whatever width remains after the rank and the right-hand
        // figures.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
        ) {
            Text(
                text = summary.name,
                color = scheme.text.body,
                style = look.bodyStyle().copy(fontWeight = FontWeight.Medium),
            )
            // The outer box is the full-width grey track and the inner box is the filled part;
            // with callCount 3 and maxCount 12 the fill spans 0.25 of the track.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .background(scheme.track, AppShape.pill),
            ) {
                // Bar length relative to the busiest caller
                Box(
                    Modifier
                        .fillMaxWidth(fraction = summary.callCount.toFloat() / maxCount)
                        .height(6.dp)
                        .background(hue.core, AppShape.pill),
                )
            }
        }
        // The right column stacks the call-count figure over the talk-time caption, aligned to the
        // end edge.
        Column(
            Modifier.padding(start = AppTokens.Spacing.sm),
            horizontalAlignment = Alignment.End,
        ) {
            look.figure(
                callCountLabel(summary.callCount),
                look.bodyStyle().copy(fontWeight = FontWeight.Bold),
                hue,
            )
            Text(
                text = talkTime(summary.totalSeconds),
                color = scheme.text.caption,
                style = look.bodyStyle(),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun HardToReachCard(look: DoomAiLook, analytics: CallAnalytics) {
    val scheme = look.scheme
    val ongoing = analytics.insight.hardToReach
    val hue = look.section(DoomAiSection.CALLERS)
    // The content label lets the empty case return from the panel lambda alone, so the panel and
    // heading still render.
    look.panel(Modifier, hue) content@{
        look.heading("Hard to reach", hue)
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        if (ongoing.isEmpty()) {
            Text(
                text = "None — every caller is getting results.",
                color = scheme.text.caption,
                style = look.bodyStyle(),
            )
            return@content
        }
        // The card applies no threshold itself; it lists hardToReach exactly as the analytics
        // supply it.
        Text(
            text = "Callers you keep reaching without a result (3 or more no-answer / busy).",
            color = scheme.text.caption,
            style = look.bodyStyle(),
        )
        Spacer(Modifier.height(AppTokens.Spacing.sm))
        Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.md)) {
            ongoing.forEach { caller ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Weight with a single ellipsized line keeps long names from pushing the
                    // attempts figure off the row.
                    Text(
                        text = caller.name,
                        color = scheme.text.body,
                        style = look.bodyStyle().copy(fontWeight = FontWeight.Medium),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    look.figure(
                        missedCountLabel(caller.missedCalls),
                        look.bodyStyle().copy(fontWeight = FontWeight.Bold),
                        hue,
                    )
                }
            }
        }
    }
}

/*
 * Renders two call-analytics cards in Compose: a list of people with how many of their calls were
 * missed, and a two-week trend of daily call counts. The trend card fills gaps in the daily data
 * to get 14 days and finds the busiest day. It then passes the series to the chart, which draws on
 * a Canvas or shows a message when there were no calls. Styling and colours come from the shared
 * look object and a section hue.
 */
/**
 * Draws a heading, then a caption built from the whole summary, then one row per entry in list
 * order; with an empty list only the heading and caption appear.
 */
@Composable
internal fun hardToReachCardContent(
    look: DoomAiLook,
    hue: DoomAiHue,
    summary: List<HardToReach>,
    theme: DoomAiHueScheme,
    column: ColumnScope
) {
    look.heading("Who you keep missing", hue)
    look.insight(hardToReachCaption(summary), hue)
    summary.forEach { person ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weighting the name gives it the leftover width, so the missed-call count at the
            // row's end keeps its natural width on one line.
            Text(
                text = person.name,
                color = theme.text.body,
                style = look.bodyStyle(),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = missedCountLabel(person.missedCalls),
                color = theme.text.caption,
                style = look.bodyStyle(),
                maxLines = 1
            )
        }
    }
}

@Composable
private fun DailyTrendCard(look: DoomAiLook, insights: CallAnalytics) {
    val hue = look.section(DoomAiSection.TIMING)
    val dailyPoints = insights.insight.days
    // Two weeks of days, with empty days filled in.
    val series = denseDailySeries(dailyPoints, 14)
    // Zero when the series is empty or every day has no calls; the caption is then skipped.
    val maxCalls = series.maxOfOrNull { it.calls } ?: 0
    look.panel(Modifier, hue) {
        look.heading("The shape of your days", hue)
        if (maxCalls > 0) {
            look.insight(dailyTrendCaption(series, maxCalls), hue)
        }
        // The chart finds the same peak again and handles the no-calls case itself.
        DailyTrendChart(look, series, hue)
    }
}

@Composable
private fun DailyTrendChart(
    look: DoomAiLook,
    series: List<DailyPoint>,
    hue: DoomAiHue
) {
    val theme = look.scheme
    val measurer = rememberTextMeasurer()
    val dayStyle = look.chartLabelStyle().copy(color = theme.text.caption)
    val countStyle = look.chartLabelStyle().copy(color = hue.figure, fontWeight = FontWeight.Bold)
    val peak = series.maxOfOrNull { it.calls } ?: 0

    // With no days or no calls there is no chart to draw, so a short message replaces it.
    if (series.isEmpty() || peak <= 0) {
        Text(
            text = "No calls in this period.",
            color = theme.text.caption,
            style = look.bodyStyle(),
        )
        return
    }
    // Keyed on the series, so the spoken description is rebuilt only when the data changes; 14
    // days whose busiest day had 1 call give "A chart of 14 days. The busiest day had 1 call."
    val periodDescription = remember(series) {
        val callNoun = if (peak == 1) "call" else "calls"
        "A chart of ${series.size} days. The busiest day had $peak $callNoun."
    }
    // Fixed at 150 dp high; the drawing itself is passed to dailyTrendChartCanvas along with the
    // peak, both label styles and the draw scope.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .semantics { contentDescription = periodDescription },
        onDraw = { drawDailyTrend(series, look, hue, measurer, countStyle, peak, dayStyle) }
    )
}


private fun DrawScope.drawDailyTrend(
    points: List<DailyPoint>,
    look: DoomAiLook,
    hue: DoomAiHue,
    measurer: TextMeasurer,
    style: TextStyle,
    maxCalls: Int,
    axisStyle: TextStyle,
) {
    val count = points.size
    val topPad = PAD_TOP.dp.toPx()
    val bottomPad = PAD_BOTTOM.dp.toPx()
    // The baseline sits PAD_TOP dp above the canvas bottom, and full height ends PAD_BOTTOM dp
    // below the top. On the 140dp canvas the baseline is at 125dp and plotHeight is 107dp, so a
    // day with half the peak calls sits at 71.5dp.
    val baseline = size.height - topPad
    // The 1px floor keeps the height positive on a canvas shorter than both pads.
    val plotHeight = (baseline - bottomPad).coerceAtLeast(1f)
    // Each day gets an equal-width slot; with 7 days on 350px each slot is 50px and the first
    // point sits at x = 25.
    val slot = size.width / count

    // Centre of the day's slot, raised in proportion to its share of the busiest day.
    fun pointAt(index: Int): Offset = Offset(
        x = index * slot + slot / 2f,
        y = baseline - points[index].calls.toFloat() / maxCalls * plotHeight,
    )

    // A soft fill under the line.
    val fill = Path().apply {
        // The fill starts on the baseline under the first point, follows every point, then drops
        // to the baseline under the last point so close() seals the area.
        moveTo(pointAt(0).x, baseline)
        points.indices.forEach { i -> lineTo(pointAt(i).x, pointAt(i).y) }
        lineTo(pointAt(count - 1).x, baseline)
        close()
    }
    drawPath(fill, look.soft(DoomAiSection.TIMING))

    val stroke = Path().apply {
        points.indices.forEach { i ->
            val p = pointAt(i)
            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
        }
    }
    drawPath(stroke, hue.core, style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round))

    // With ties, the earliest busiest day is the one marked with the larger dot and the value
    // label.
    val peakIndex = points.indexOfFirst { it.calls == maxCalls }
    points.indices.forEach { i ->
        val p = pointAt(i)
        val dot = if (i == peakIndex) PEAK_DOT_DP.dp else DOT_DP.dp
        drawCircle(hue.core, radius = dot.toPx(), center = p)
    }
    if (peakIndex >= 0) {
        val p = pointAt(peakIndex)
        // The label is lifted above the peak dot and clamped at 0 so a full-height peak keeps its
        // label on the canvas.
        drawValue(measurer, style, maxCalls.toString(), p.x, (p.y - VALUE_LIFT_DP.dp.toPx()).coerceAtLeast(0f))
    }
    // Labels go on the first, middle and last day. distinct() drops repeats, so 1 day gives [0], 2
    // days give [0, 1] and 5 days give [0, 2, 4]. The x matches pointAt, so each label centres
    // under its dot.
    val ticks = listOf(0, (count / 2), count - 1).distinct().map { i ->
        (i * slot + slot / 2f) to dayLabel(points[i].dayStartMillis)
    }
    // Axis text starts AXIS_TOP dp below the baseline, inside the strip the top pad leaves at the
    // bottom.
    drawAxis(measurer, axisStyle, ticks, AXIS_TOP.dp.toPx() + baseline)
}

@Composable
private fun HourOfDayCard(look: DoomAiLook, analytics: CallAnalytics) {
    val hue = look.section(DoomAiSection.TIMING)
    val busiest = analytics.busiestHour
    val partColour = look.part(DoomAiSection.TIMING)
    look.panel(Modifier, hue) {
        look.heading("When your calls come in", hue)
        look.insight(
            busiestHourCaption(analytics.busiestHour, analytics.busiestHourCalls) + "\n" +
                quietestHourCaption(analytics.quietestHour, analytics.quietestHourCalls),
            hue,
        )
        // Each hour index is turned into its label. Indices 0, 6, 12 and 18 go in as ticks, and
        // the busiest hour is highlighted.
        val counts = analytics.perHour
        ColumnChart(
            look,
            values = counts,
            labels = counts.indices.map(::hourLabel),
            extras = listOf(0, 6, 12, 18),
            colours = listOf(partColour),
            calls = partColour.soft,
            activeIndex = busiest,
        )
    }
}

@Composable
private fun WeekdayChartCard(look: DoomAiLook, analytics: CallAnalytics) {
    val hue = look.section(DoomAiSection.TIMING)
    look.panel(Modifier, hue) {
        look.heading("The days you talk most", hue)
        val busiest = analytics.busiestWeekday
        look.insight(
            busiestWeekdayCaption(busiest, analytics.perWeekday.getOrElse(busiest) { 0 }) + "\n" +
                quietestWeekdayCaption(analytics.quietestWeekday, analytics.quietestWeekdayCalls),
            hue,
        )
        val counts = analytics.perWeekday
        ColumnChart(
            look,
            values = counts,
            labels = WEEKDAY_NAMES,
            extras = WEEKDAY_NAMES.indices.toList(),
            colours = look.series,
        )
    }
}

// Whether anyone is answering, and how quickly.
@Composable
private fun AnswerCard(look: DoomAiLook, analytics: CallAnalytics) {
    val speed = analytics.insight
    val hue = look.section(DoomAiSection.OUTCOME)
    look.panel(Modifier, hue) {
        look.heading("When people pick up", hue)
        look.insight(firstResponseCaption(speed.firstResponseMinutes), hue)
        look.insight(
            bestHourCaption(speed.rings) + "\n" + worstHourCaption(speed.rings),
            hue,
        )
        FactRow(look, "A picked-up call ran for", talkTime(speed.averageAnsweredSeconds), hue)
        // A timestamp of 0 or less hides its row instead of showing a date.
        if (speed.firstCallAtMillis > 0L) {
            FactRow(look, "Your first call", momentLabel(speed.firstCallAtMillis), hue)
        }
        if (speed.lastCallAtMillis > 0L) {
            FactRow(look, "Your last call", momentLabel(speed.lastCallAtMillis), hue)
        }
    }
}

/**
 * All these values are read as dp and turned into pixels with toPx() in drawDailyTrend.
 */
private const val PAD_TOP = 15
private const val PAD_BOTTOM = 18
private const val VALUE_LIFT_DP = 16
private const val DOT_DP = 3
private const val PEAK_DOT_DP = 5
private const val AXIS_TOP = 2

/*
 * Builds two private row layouts for the call analytics screen: a channel row pairing a colored
 * dot, name and count with a bar scaled against the largest channel, and a label-value fact row.
 * Both draw labels in the look's body style with caption color and numbers as bold figures, so
 * stacked rows line up alike.
 */
@Composable
private fun ChannelRow(
    look: DoomAiLook,
    name: String,
    count: Int,
    maxCount: Int,
    section: DoomAiSection,
    inverted: Boolean = false
) {
    val sc = look.scheme
    val acc = look.section(section)
    // The dot and the filled bar share one color, the section's soft tint when inverted and
    // otherwise its core accent, while the count figure always uses the full accent.
    val barFill = if (inverted) look.soft(section) else acc.core
    Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Box(modifier = Modifier.size(10.dp).background(barFill, CircleShape))
            // Weight 1f lets the name take the leftover width, pushing the count to the row's end,
            // and maxLines = 1 keeps long names from growing the row.
            Text(
                name,
                Modifier.weight(1f).padding(start = AppTokens.Spacing.sm),
                style = look.bodyStyle(),
                color = sc.text.caption,
                maxLines = 1,
            )
            look.figure(count.toString(), look.bodyStyle().copy(fontWeight = FontWeight.Bold), acc)
        }
        // The outer box is the full-width track, and the inner box is drawn over it from the start
        // edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(sc.track, AppShape.pill),
        ) {
            // Share of this channel relative to the largest one; empty bar when there is no maximum.
            val frac = if (maxCount > 0) count.toFloat() / maxCount.toFloat() else 0f
            // For example, count 3 with maxCount 12 gives frac 0.25, which fills a quarter of the
            // track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(frac)
                    .height(6.dp)
                    .background(barFill, AppShape.pill),
            )
        }
    }
}

/**
 * Unlike ChannelRow, the value is colored from a hue passed in directly instead of a section, and
 * there is no dot or bar.
 */
@Composable
private fun FactRow(look: DoomAiLook, label: String, value: String, hue: DoomAiHue) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = look.bodyStyle(), color = look.scheme.text.caption)
        look.figure(value, look.bodyStyle().copy(fontWeight = FontWeight.Bold), hue)
    }
}

/*
 * Renders two pieces of a call-analytics view: a colour legend and a column chart. ColumnChart
 * takes the tallest value as its scale, or shows a caption when no value is above zero. Otherwise
 * it builds an accessibility description and passes its data, styles and the Canvas DrawScope to
 * drawColumnChart for drawing. ChartKeyRow lays out colour and name pairs independently of the
 * chart.
 */
// Legend row: a coloured dot and a label per entry, each taking an equal share of the width.
@Composable
private fun ChartKeyRow(look: DoomAiLook, entries: List<Pair<String, Color>>) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.md),
    verticalAlignment = Alignment.Top,
  ) {
    // Each entry gets weight 1, so three entries split the width left after spacing into equal
    // thirds, and long names wrap to two lines instead of widening their share.
    for ((name, color) in entries) {
      Row(
        modifier = Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(modifier = Modifier.size(10.dp).background(color, CircleShape))
        Text(
          text = name,
          modifier = Modifier.padding(start = AppTokens.Spacing.sm),
          color = look.scheme.text.caption,
          maxLines = 2,
          style = look.bodyStyle(),
        )
      }
    }
  }
}

/**
 * A column chart drawn on a Canvas, with a content description giving the column count and the
 * tallest value. Shows a caption instead when there is nothing to plot.
 */
@Composable
private fun ColumnChart(
  look: DoomAiLook,
  values: List<Int>,
  labels: List<String>,
  extras: List<Int>,
  colours: List<DoomAiPartColours>,
  calls: Color? = null,
  activeIndex: Int = -1,
  height: Dp = 132.dp,
) {
  val colors = look.scheme
  val measurer = rememberTextMeasurer()
  val labelStyle = look.chartLabelStyle().copy(color = colors.text.caption)
  val valueStyle = look.chartLabelStyle().copy(color = colors.text.body, fontWeight = FontWeight.Bold)
  // An empty list gives null and so 0; a list of all zeros such as [0, 0] also gives 0, so both
  // cases take the caption branch below.
  val max = values.maxOrNull() ?: 0
  if (values.isEmpty() || max <= 0) {
    Text(
      text = "No calls in this period.",
      color = colors.text.caption,
      style = look.bodyStyle(),
    )
    return
  }
  // Keyed on values alone, which is enough because max comes from values; for [3, 7, 2] it reads
  // three columns with the tallest at 7.
  val desc = remember(values) {
    "A chart of ${values.size} columns. The tallest one shows $max."
  }
  Canvas(
    modifier =
      Modifier
        .fillMaxWidth()
        .height(height)
        .semantics { contentDescription = desc },
  ) {
    // Arguments are positional, so their order must match the parameters of drawColumnChart,
    // which draws on this Canvas's DrawScope.
    drawColumnChart(
      values,
      measurer,
      valueStyle,
      max,
      labelStyle,
      extras,
      colours,
      calls,
      activeIndex,
      labels,
    )
  }
}

/*
 * Draws a bar chart onto a canvas and supplies the date controls for choosing a range.
 * drawColumnChart scales each value against a given maximum, then passes the peak number to
 * drawValue and the axis labels to drawAxis, which both measure their text and keep it inside the
 * canvas. DateRow is a tappable row that shows a caption and a formatted date. DatePickerHost
 * opens a platform date picker while its visible flag is true, reports the chosen day as epoch
 * milliseconds, and closes the dialog when it is hidden or leaves composition.
 */
/**
 * Draws the column chart: one bar per value scaled against [maxValue], the peak value above its
 * bar and the axis labels below the baseline. When [dimColor] is set, every bar except
 * [highlighted] uses it instead of its hue.
 */
private fun DrawScope.drawColumnChart(
    values: List<Int>,
    measurer: TextMeasurer,
    valueStyle: TextStyle,
    maxValue: Int,
    axisStyle: TextStyle,
    labelIndices: List<Int>,
    hues: List<DoomAiPartColours>,
    dimColor: Color?,
    highlighted: Int,
    labels: List<String>
) {
    val count = values.size
    val bottomGap = 15.dp.toPx()
    val topGap = 18.dp.toPx()
    val baseline = size.height - bottomGap
    // The floor of 1 keeps the drawing height positive when the canvas is shorter than the 33dp
    // taken by the two gaps.
    val chartHeight = (baseline - topGap).coerceAtLeast(1f)
    // Each value gets an equal slot, for example 300px wide with 30 values gives 10px slots.
    val slot = size.width / count
    val gap = if (count > 20) 1.5f else 3f
    // With 30 values the gap is 1.5px, so each bar is 8.5px wide and starts 0.75px into its slot,
    // which centres it.
    val barWidth = (slot - gap).coerceAtLeast(1f)
    values.forEachIndexed { index, value ->
        if (value > 0) {
            // A value equal to maxValue fills the whole chartHeight, for example 5 of 20 with a
            // 200px chart gives a 50px bar.
            val barHeight = value.toFloat() / maxValue * chartHeight
            var colour = hues.hueAt(index).core
            // A highlighted index outside the list, such as -1, leaves every bar dimmed.
            if (dimColor != null && index != highlighted) {
                colour = dimColor
            }
            drawRect(
                colour,
                Offset(index * slot + gap / 2f, baseline - barHeight),
                Size(barWidth, barHeight)
            )
        }
    }
    // Only the first bar reaching the maximum gets its value printed.
    val peak = values.indexOf(maxValue)
    // indexOf returns -1 when no value equals maxValue, so in that case no number is printed.
    if (peak >= 0) {
        // The number sits 14dp above the top of the chart area, clamped at 0 so it never starts
        // above the canvas.
        drawValue(
            measurer,
            valueStyle,
            maxValue.toString(),
            peak * slot + slot / 2f,
            (baseline - chartHeight - 14.dp.toPx()).coerceAtLeast(0f)
        )
    }
    // An index outside labels still gets its slot position but draws an empty string.
    drawAxis(
        measurer,
        axisStyle,
        labelIndices.map { index ->
            (index * slot + slot / 2f) to (if (index >= 0 && index < labels.size) labels[index] else "")
        },
        baseline + 2.dp.toPx()
    )
}

/** Draws each label centred on its x position, kept inside the canvas width. */
private fun DrawScope.drawAxis(
    measurer: TextMeasurer,
    style: TextStyle,
    labels: List<Pair<Float, String>>,
    top: Float
) {
    for ((centre, text) in labels) {
        val result = measurer.measure(text, style)
        // The left edge is clamped to 0..width−textWidth, so a 40px label centred at x=5 starts at
        // 0. A label wider than the canvas always starts at 0.
        drawText(
            result,
            topLeft = Offset(
                (centre - result.size.width / 2f).coerceIn(0f, (size.width - result.size.width).coerceAtLeast(0f)),
                top
            )
        )
    }
}

/** Draws [value] centred on [centre], kept inside the canvas width. */
private fun DrawScope.drawValue(
    measurer: TextMeasurer,
    style: TextStyle,
    value: String,
    centre: Float,
    top: Float
) {
    // This uses the same clamping as drawAxis, so the peak number over an edge bar stays fully
    // visible.
    val result = measurer.measure(value, style)
    drawText(
        result,
        topLeft = Offset(
            (centre - result.size.width / 2f).coerceIn(0f, (size.width - result.size.width).coerceAtLeast(0f)),
            top
        )
    )
}

/**
 * A clickable date row: the caption [label] at a fixed width, followed by the formatted [value].
 */
@Composable
private fun DateRow(
    look: DoomAiLook,

    label: String,

    value: String,

    onClick: () -> Unit
) {
    val scheme = look.scheme
    val accent = look.section(DoomAiSection.HEADLINE)
    val shape = look.controlShape()
    // Clipping first makes the fill and the click ripple follow the control shape, and the accent
    // border is drawn at 45% alpha.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(scheme.surfaceVariant)
            .border(1.dp, accent.core.copy(alpha = 0.45f), shape)
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AppTokens.Spacing.md, vertical = AppTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 52dp caption width makes the value start at the same x in every row.
            Text(
                text = label,
                style = look.bodyStyle(),
                color = scheme.text.caption,
                modifier = Modifier.width(52.dp)
            )
            Text(
                text = value,
                style = look.bodyStyle(),
                color = scheme.text.body,
                maxLines = 1,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Shows a platform date picker dialog while [visible]. The initial date is taken from [selected]
 * when [visible] changes; the dialog is dismissed when the effect is disposed.
 */
@Composable
private fun DatePickerHost(
    visible: Boolean,

    selected: Long,

    onPicked: (Long) -> Unit,

    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // selected is read only when visible changes, so later changes to selected while the dialog is
    // open do not re-key the effect and reopen it.
    val initial = remember(visible) { selected }
    DisposableEffect(visible, initial) {
        // While hidden, no dialog is made and disposal does nothing.
        if (!visible) return@DisposableEffect onDispose { }
        val calendar = Calendar.getInstance().apply { timeInMillis = initial }
        val dialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                val picked = Calendar.getInstance().apply {
                    // clear() drops the current time of day, so the result is local midnight of
                    // the chosen date.
                    clear()
                    set(year, month, dayOfMonth)
                }
                onPicked(picked.timeInMillis)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        dialog.setOnDismissListener { onDismiss() }
        dialog.show()
        onDispose {
            // The listener is removed before dismissing, so a dialog closed by this code, because
            // it was hidden or left composition, does not call onDismiss.
            dialog.setOnDismissListener(null)
            dialog.dismiss()
        }
    }
}

/*
 * Implements DoomAiLook as a dark console style in which every surface (masthead, panel, tile,
 * insight) is a chamfered plate built with TronChamferSurface. Each plate is filled by doomAiPlate
 * from scheme.surface and the hue's core and edged with a 1dp rim of the core colour at reduced
 * alpha. The band colours passed in are turned once into the sections, softSections and series
 * values the screen reads. Text styles come from TronType, and the two controls (action, chip)
 * clip and border with a TronAngularShape. The masthead is built from this class's own symbol and
 * title, so changing those also changes it.
 */
/** Console — TRON dark. Chamfered plates, neon line rules and angular chips. */
private class ConsoleLook(
    override val scheme: DoomAiHueScheme,
    band: DoomAiBandColours,
) : DoomAiLook {
    /**
     * Each band part is copied field by field into a DoomAiHue under the same section key. This is
     * built once, when the look is created.
     */
    override val sections: Map<DoomAiSection, DoomAiHue> = band.parts.mapValues { (_, part) ->
        DoomAiHue(core = part.core, heading = part.heading, figure = part.figure, soft = part.soft)
    }
    /**
     * Holds only the soft colour of each part, under the same keys as sections, so both maps cover
     * the same set of sections.
     */
    override val softSections: Map<DoomAiSection, Color> =
        band.parts.mapValues { (_, part) -> part.soft }
    /**
     * How the series is ordered and chosen is left entirely to DoomAiPagePalette.series.
     */
    override val series: List<DoomAiPartColours> = DoomAiPagePalette.series(band)

    @Composable override fun bodyStyle(): TextStyle = TronType.body
    @Composable override fun titleStyle(): TextStyle = TronType.displayName
    @Composable override fun numberStyle(): TextStyle = TronType.displayNumber
    /**
     * Chart labels keep the body font but drop to the small label size from AppTokens.
     */
    @Composable override fun chartLabelStyle(): TextStyle = TronType.body.copy(fontSize = AppTokens.Type.labelSm)
    /**
     * This 8dp angular corner matches the chip's own shape. The action button uses 10dp instead.
     */
    @Composable override fun controlShape(): Shape =
        TronAngularShape(cut = 8.dp)

    /** TRON: no background field is drawn. */
    @Composable override fun field(modifier: Modifier) = Unit

    /** TRON: the HUD overlay with its default settings. */
    @Composable override fun veil(modifier: Modifier) =
        TronHudOverlay(modifier)

    /** TRON: a chamfered plate tinted with the hue, holding the icon, title and period line. */
    @Composable override fun masthead(periodTitle: String, hue: DoomAiHue) {
        // The masthead has the largest chamfer (18dp) and the largest doomAiPlate strength: 0.26,
        // against 0.12 for panels, 0.18 for tiles and 0.20 for insights. That makes it the most
        // strongly tinted plate on the page.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .TronChamferSurface(
                    18.dp,
                    doomAiPlate(scheme.surface, hue.core, 0.26f),
                    hue.core.copy(alpha = 0.85f),
                    1.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.padding(AppTokens.Spacing.lg), verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)) {
                    // A null content description marks the icon as decorative for accessibility.
                    // The icon's tint comes from hue.figure through symbol.
                    symbol(Icons.Default.Insights, null, hue, AppTokens.Icon.lg)
                    // weight(1f) gives the text column all the row width left after the icon, so
                    // long period titles wrap beside the icon instead of pushing it out.
                    Column(modifier = Modifier.weight(1f)) {
                        // The heading text is fixed. Only the period line below varies with
                        // periodTitle.
                        title("Doom AI Call Analytics", hue)
                        Text(
                            "Doom AI - $periodTitle",
                            color = scheme.text.body,
                            style = bodyStyle(),
                        )
                    }
                }
            }
        }
    }

    /** TRON: a short hue rule ahead of the bold section label. */
    @Composable override fun chapter(chapter: DoomAiChapter) {
        // The chapter's section picks the hue. Its core colour paints the rule and its heading
        // colour paints the label.
        val hue = section(chapter.section)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)) {
            // This is a 20 by 2 dp pill-shaped rule that sits before the label.
            Box(modifier = Modifier.size(width = 20.dp, height = 2.dp).background(hue.core, AppShape.pill))
            // maxLines = 1 keeps every chapter label on one line, so longer titles are cut rather
            // than wrapped.
            Text(
                chapter.title,
                color = hue.heading,
                maxLines = 1,
                style = bodyStyle().copy(fontWeight = FontWeight.Bold),
            )
        }
    }

    /** TRON: a chamfered plate with a hue rim over a faint hue tint. */
    @Composable override fun panel(
        modifier: Modifier,
        hue: DoomAiHue,
        compact: Boolean,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        // The caller's modifier is applied before fillMaxWidth and the chamfer, so any padding it
        // carries sits outside the plate.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .TronChamferSurface(
                    12.dp,
                    doomAiPlate(scheme.surface, hue.core, 0.12f),
                    hue.core.copy(alpha = 0.85f),
                    1.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // panelInset(compact) sets the inner padding. compact also centres children
            // horizontally; otherwise they align to the start.
            Column(
                modifier = Modifier.padding(panelInset(compact)),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                horizontalAlignment = if (compact) Alignment.CenterHorizontally else Alignment.Start,
                content = content,
            )
        }
    }

    /** TRON: a compact chamfered tile with its own hue rim and a rule on top. */
    @Composable override fun tile(
        modifier: Modifier,
        hue: DoomAiHue,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        // A tile's rim is fainter than a panel's (0.70 against 0.85 alpha), but its fill is
        // stronger (0.18 against 0.12).
        Box(
            modifier = modifier
                .fillMaxWidth()
                .TronChamferSurface(
                    10.dp,
                    doomAiPlate(scheme.surface, hue.core, 0.18f),
                    hue.core.copy(alpha = 0.70f),
                    1.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.padding(AppTokens.Spacing.md),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
            ) {
                // This full-width 2dp hue rule comes before content(), so it always sits at the
                // top of every tile.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(hue.core, AppShape.pill)
                )
                content()
            }
        }
    }

    /** TRON: titles use the scheme's title colour; the hue is not applied. */
    @Composable override fun title(text: String, hue: DoomAiHue) {
        Text(
            text,
            color = scheme.text.title,
            style = titleStyle(),
        )
    }

    /**
     * A heading is colored with hue.heading in bold body type, like a chapter label but with no
     * line limit.
     */
    @Composable override fun heading(text: String, hue: DoomAiHue) {
        Text(
            text,
            color = hue.heading,
            style = bodyStyle().copy(fontWeight = FontWeight.Bold),
        )
    }

    /**
     * The caller supplies the text style. Only the colour, hue.figure, comes from the look.
     */
    @Composable override fun figure(text: String, style: TextStyle, hue: DoomAiHue, modifier: Modifier) {
        Text(
            text,
            color = hue.figure,
            style = style,
            modifier = modifier,
        )
    }

    @Composable override fun symbol(imageVector: ImageVector, contentDescription: String?, hue: DoomAiHue, size: Dp) {
        Icon(
            imageVector,
            contentDescription = contentDescription,
            tint = hue.figure,
            modifier = Modifier.size(size),
        )
    }

    /**
     * The action ignores context and always takes its accent from the HEADLINE section, because it
     * has no hue parameter.
     */
    @Composable override fun action(label: String, onClick: () -> Unit) {
        val shape = TronAngularShape(cut = 10.dp)
        val accent = section(DoomAiSection.HEADLINE).core
        // The order of modifiers matters here. clip comes before background and clickable, so both
        // the gradient and the touch ripple stay inside the angular shape. The border is drawn
        // with the same shape so it traces the clipped edge. The gradient runs from strength 0.34
        // at the start to 0.12 at the end. heightIn(min = 48.dp) keeps a minimum touch height.
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(shape)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            doomAiPlate(scheme.surface, accent, 0.34f),
                            doomAiPlate(scheme.surface, accent, 0.12f),
                        )
                    )
                )
                .border(1.dp, accent, shape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = accent,
                style = TronType.hudLabel,
                modifier = Modifier.padding(horizontal = AppTokens.Spacing.md, vertical = AppTokens.Spacing.xs),
            )
        }
    }

    /**
     * When selected, a chip shows a 0.24 hue plate, a hue-core border and hue.figure text. When
     * unselected, it shows the bare surface, a caption-coloured border at 0.72 alpha and caption
     * text.
     */
    @Composable override fun chip(label: String, selected: Boolean, hue: DoomAiHue, onClick: () -> Unit) {
        val shape = TronAngularShape(cut = 8.dp)
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(shape)
                .background(if (selected) doomAiPlate(scheme.surface, hue.core, 0.24f) else scheme.surface)
                .border(
                    1.dp,
                    if (selected) hue.core else scheme.text.caption.copy(alpha = 0.72f),
                    shape,
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = if (selected) hue.figure else scheme.text.caption,
                style = TronType.hudLabel,
                modifier = Modifier.padding(horizontal = AppTokens.Spacing.md, vertical = AppTokens.Spacing.xs),
            )
        }
    }

    /**
     * An insight has the smallest chamfer (8dp) and the faintest rim (0.55 alpha). Its text uses
     * the body colour, not the hue.
     */
    @Composable override fun insight(text: String, hue: DoomAiHue) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .TronChamferSurface(
                    8.dp,
                    doomAiPlate(scheme.surface, hue.core, 0.20f),
                    hue.core.copy(alpha = 0.55f),
                    1.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text,
                color = scheme.text.body,
                style = bodyStyle(),
                modifier = Modifier.padding(horizontal = AppTokens.Spacing.sm, vertical = AppTokens.Spacing.xs),
            )
        }
    }

}

/*
 * OrdinaryLook implements DoomAiLook by drawing each page element with plain Material 3 cards,
 * surfaces, icons and text. Its section, soft-colour and series tables are built once, at
 * construction, from the band colours. Most composables take a DoomAiHue: its core colour tints
 * container fills and borders, heading colours headings, and figure colours numbers, icons and
 * selected chip labels. Every container follows one recipe: a fill from doomAiPlate over
 * scheme.surface at a given weight, plus a one-pixel border of the core colour at reduced alpha.
 * Text styles come from MaterialTheme typography, so they follow the active theme.
 */
/**
 * The band is a plain constructor parameter, not a property, so it is read only while the tables
 * below are built and is not kept afterwards.
 */
private class OrdinaryLook(
    override val scheme: DoomAiHueScheme,
    band: DoomAiBandColours,
) : DoomAiLook {
    /**
     * Each section's four part colours are copied into a DoomAiHue under the same key, so this map
     * has exactly the keys of band.parts; a section absent from the band is absent here too.
     */
    override val sections: Map<DoomAiSection, DoomAiHue> = band.parts.mapValues { (_, part) ->
        DoomAiHue(core = part.core, heading = part.heading, figure = part.figure, soft = part.soft)
    }
    /**
     * Keeps only each part's soft colour, the same value as sections[key].soft, for callers that
     * need just that colour.
     */
    override val softSections: Map<DoomAiSection, Color> = band.parts.mapValues { it.value.soft }
    /**
     * The order and length of the series come from DoomAiPagePalette.series; it is computed once
     * per instance, not on each recomposition.
     */
    override val series: List<DoomAiPartColours> = DoomAiPagePalette.series(band)

    // The ordinary look paints no backdrop and no veil.
    @Composable
    override fun field(modifier: Modifier) = Unit

    @Composable
    override fun veil(modifier: Modifier) = Unit

    @Composable
    override fun masthead(periodTitle: String, hue: DoomAiHue) {
        // weight(1f) gives the text column all width left after the large icon, so a long period
        // title wraps instead of pushing the icon off the row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            symbol(Icons.Default.Insights, contentDescription = null, hue = hue, size = AppTokens.Icon.lg)
            Column(modifier = Modifier.weight(1f)) {
                title("Doom AI Call Analytics", hue)
                Text(
                    text = "Doom AI - $periodTitle",
                    style = bodyStyle(),
                    color = scheme.text.body,
                )
            }
        }
    }

    /**
     * chip() clips and shapes with AppShape.chip as well, so changing this shape alone would make
     * controls and chips differ.
     */
    @Composable
    override fun controlShape(): Shape = AppShape.chip

    // A bold one-line heading over a one-pixel rule.
    @Composable
    override fun chapter(chapter: DoomAiChapter) {
        // Only the title colour depends on the chapter's section; the rule below uses the shared
        // scheme border, so every chapter's divider looks the same.
        val hue = section(chapter.section)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
        ) {
            Text(
                text = chapter.title,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = hue.heading,
                maxLines = 1,
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(scheme.border),
            )
        }
    }

    @Composable
    override fun panel(
        modifier: Modifier,
        hue: DoomAiHue,
        centered: Boolean,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        // Container weights passed to doomAiPlate in this class: panel 0.07, action 0.12, tile
        // 0.14, selected chip 0.16, insight 0.18. Border alphas: panel 0.38, tile 0.32, insight
        // 0.3, action 0.55, selected chip 0.7.
        Card(
            modifier = modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = doomAiPlate(scheme.surface, hue.core, 0.07f)),
            border = BorderStroke(1.dp, hue.core.copy(alpha = 0.38f)),
            shape = AppShape.card,
        ) {
            // centered changes both the inset given by panelInset and the horizontal alignment of
            // the children, so the two stay in step.
            Column(
                modifier = Modifier.padding(panelInset(centered)),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
                content = content,
            )
        }
    }

    @Composable
    override fun tile(modifier: Modifier, hue: DoomAiHue, content: @Composable ColumnScope.() -> Unit) {
        // A tile uses the smaller innerPanel shape and a fixed md padding, and its plate weight is
        // twice the panel's (0.14 against 0.07).
        Surface(
            modifier = modifier.fillMaxWidth(),
            color = doomAiPlate(scheme.surface, hue.core, 0.14f),
            border = BorderStroke(1.dp, hue.core.copy(alpha = 0.32f)),
            shape = AppShape.innerPanel,
        ) {
            Column(
                modifier = Modifier.padding(AppTokens.Spacing.md),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
                content = content,
            )
        }
    }

    @Composable
    override fun title(text: String, hue: DoomAiHue) {
        Text(
            text = text,
            style = titleStyle(),
            color = scheme.text.title,
        )
    }

    @Composable
    override fun heading(text: String, hue: DoomAiHue) {
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            color = hue.heading,
        )
    }

    @Composable
    override fun figure(text: String, style: TextStyle, hue: DoomAiHue, modifier: Modifier) {
        // Only the colour is fixed here; the caller picks the size through style, for example
        // numberStyle() or chartLabelStyle() from this class.
        Text(
            text = text,
            modifier = modifier,
            style = style,
            color = hue.figure,
        )
    }

    @Composable
    override fun symbol(imageVector: ImageVector, contentDescription: String?, hue: DoomAiHue, size: Dp) {
        // The icon shares the hue's figure colour, so icons match the numbers they sit next to;
        // size sets both width and height.
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(size),
            tint = hue.figure,
        )
    }

    @Composable
    override fun action(label: String, onClick: () -> Unit) {
        // Actions are coloured from scheme.accent, not a section hue, so every action button looks
        // the same on any section.
        val accent = scheme.accent
        Surface(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(AppShape.button)
                .clickable(onClick = onClick),
            color = doomAiPlate(scheme.surface, accent, 0.12f),
            border = BorderStroke(1.dp, accent.copy(alpha = 0.55f)),
            shape = AppShape.button,
        ) {
            Box(
                modifier = Modifier.padding(
                    horizontal = AppTokens.Spacing.md,
                    vertical = AppTokens.Spacing.xs,
                ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    color = accent,
                    maxLines = 1,
                )
            }
        }
    }

    @Composable
    override fun chip(label: String, selected: Boolean, hue: DoomAiHue, onClick: () -> Unit) {
        Surface(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(AppShape.chip)
                .clickable(onClick = onClick),
            color = if (selected) doomAiPlate(scheme.surface, hue.core, 0.16f) else scheme.surfaceVariant,
            border = BorderStroke(1.dp, if (selected) hue.core.copy(alpha = 0.7f) else scheme.border),
            shape = AppShape.chip,
        ) {
            Box(
                modifier = Modifier.padding(
                    horizontal = AppTokens.Spacing.md,
                    vertical = AppTokens.Spacing.xs,
                ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (selected) hue.figure else scheme.text.caption,
                    maxLines = 1,
                )
            }
        }
    }

    @Composable
    override fun insight(text: String, hue: DoomAiHue) {
        // An insight gets the strongest plate weight here (0.18) and spans the full width, with
        // body-styled text in the scheme body colour.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = doomAiPlate(scheme.surface, hue.core, 0.18f),
            border = BorderStroke(1.dp, hue.core.copy(alpha = 0.3f)),
            shape = AppShape.innerPanel,
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(
                    horizontal = AppTokens.Spacing.sm,
                    vertical = AppTokens.Spacing.xs,
                ),
                style = bodyStyle(),
                color = scheme.text.body,
            )
        }
    }

    @Composable
    override fun bodyStyle(): TextStyle = MaterialTheme.typography.bodyMedium

    @Composable
    override fun titleStyle(): TextStyle = MaterialTheme.typography.headlineSmall

    @Composable
    override fun chartLabelStyle(): TextStyle = MaterialTheme.typography.labelSmall

    @Composable
    override fun numberStyle(): TextStyle = MaterialTheme.typography.headlineMedium
}

/*
 * The outcome, caller, rhythm and channel cards of the dashboard, in the same look as the cards
 * above: the outcome facts and the top callers as the analytics screen drew them, the outcome mix
 * as share bars, the day's rhythm as fact rows and the WhatsApp channels as channel rows.
 */

/**
 * Draws the outcome panel in the OUTCOME section hue. Missed and rejected counts are read from
 * analytics.insight, while the unnamed count comes from analytics itself.
 */
@Composable
private fun OutcomeFactsCard(
    look: DoomAiLook,
    analytics: CallAnalytics,
    noCalls: String,
) {
    val insight = analytics.insight
    val hue = look.section(DoomAiSection.OUTCOME)
    look.panel(hue = hue) {
        look.heading("What happened on your calls", hue)
        // The spam caption and the unknown-caller caption are joined with a newline and shown as
        // one insight block, each built with the shared no-calls fallback text.
        look.insight(
            spamCaption(analytics.spam, noCalls)
                    + "\n" +
                    unknownCallerCaption(analytics.unnamedPeople, noCalls),
            hue,
        )
        // The "Left ringing" row shows missed calls and the "Rang out" row shows rejected calls.
        FactRow(
            look,
            "Left ringing",
            insight.missedCalls.toString(),
            hue,
        )
        FactRow(
            look,
            "Rang out",
            insight.rejectedCalls.toString(),
            hue,
        )
        FactRow(
            look,
            "No name on your phone yet",
            analytics.unnamedPeople.toString(),
            hue,
        )
    }
}

@Composable
private fun TopCallersCard(
    look: DoomAiLook,
    analytics: CallAnalytics,
    noCalls: String,
) {
    val scheme = look.scheme
    val hue = look.section(DoomAiSection.CALLERS)
    look.panel(hue = hue) {
        look.heading("Who you spoke with most", hue)
        // With no top callers, only the heading and a fixed caption are drawn. The labelled return
        // leaves the panel content early, so there is no insight text and first() is never called
        // on an empty list.
        if (analytics.topCallers.isEmpty()) {
            Text(
                "No calls in this period.",
                color = scheme.text.caption,
                style = look.bodyStyle(),
            )
            return@panel
        }
        look.insight(
            callerShapeCaption(
                analytics.uniquePeople,
                analytics.oneOffPeople,
                analytics.repeatPeople,
                noCalls,
            ),
            hue,
        )
        // Bars are scaled against the busiest caller, which comes first.
        val maxCount = analytics.topCallers.first().callCount.coerceAtLeast(1)
        // Rank labels start at 1, so the preview's three callers are shown as 1, 2 and 3, in list
        // order.
        analytics.topCallers.forEachIndexed { index, caller ->
            CallerRow(look, caller, maxCount, hue, index + 1)
        }
    }
}

/** How the calls ended, as one share bar per outcome against all calls. */
@Composable
private fun OutcomeMixCard(look: DoomAiLook, analytics: CallAnalytics) {
    val insight = analytics.insight
    val hue = look.section(DoomAiSection.OUTCOME)
    look.panel(Modifier, hue) {
        look.heading("How the calls ended", hue)
        look.insight(answerRateCaption(insight.answeredCalls, analytics.totalCalls, insight.answerRatePercent), hue)
        ChannelRow(look, "Picked up", insight.answeredCalls, analytics.totalCalls, DoomAiSection.OUTCOME)
        ChannelRow(look, "Left ringing", insight.missedCalls, analytics.totalCalls, DoomAiSection.TIMING)
        ChannelRow(look, "Rang out", insight.rejectedCalls, analytics.totalCalls, DoomAiSection.SPAM, inverted = true)
        ChannelRow(look, "Turned away", analytics.blocked, analytics.totalCalls, DoomAiSection.BLOCKED, inverted = true)
    }
}

/** The busiest and quietest hour and weekday, the longest-talk weekday and the longest silence. */
@Composable
private fun RhythmCard(look: DoomAiLook, analytics: CallAnalytics, phrase: String) {
    val hue = look.section(DoomAiSection.TIMING)
    val none = "—"
    look.panel(Modifier, hue) {
        look.heading("The rhythm of your calls", hue)
        look.insight(busiestHourCaption(analytics.busiestHour, analytics.busiestHourCalls), hue)
        FactRow(look, "Busiest hour", if (analytics.busiestHour < 0) none else hourLabel(analytics.busiestHour), hue)
        FactRow(look, "Quietest hour", if (analytics.quietestHour < 0) none else hourLabel(analytics.quietestHour), hue)
        FactRow(look, "Busiest day", WEEKDAY_NAMES_LONG.getOrElse(analytics.busiestWeekday) { none }, hue)
        FactRow(look, "Quietest day", WEEKDAY_NAMES_LONG.getOrElse(analytics.quietestWeekday) { none }, hue)
        look.insight(
            longestTalkWeekdayCaption(
                analytics.longestTalkWeekday,
                analytics.longestTalkWeekdayAverageSeconds,
                analytics.longestTalkWeekdayCalls,
            ) + "\n" + longestSilenceCaption(analytics.longestSilenceSeconds),
            hue,
        )
    }
}

/** WhatsApp and WhatsApp Business calls over the range; an empty summary counts as none. */
@Composable
private fun WhatsAppChannelsCard(
    look: DoomAiLook,
    summary: WhatsAppCallTracker.ChannelSummary?,
    phrase: String,
) {
    val hue = look.section(DoomAiSection.CHANNELS)
    val whatsapp = summary?.whatsapp ?: 0
    val business = summary?.whatsappBusiness ?: 0
    look.panel(Modifier, hue) {
        look.heading("WhatsApp calls", hue)
        look.insight(whatsappCaption(whatsapp, business, phrase), hue)
        val maxCount = maxOf(whatsapp, business)
        ChannelRow(look, "WhatsApp", whatsapp, maxCount, DoomAiSection.CHANNELS)
        ChannelRow(look, "WhatsApp Business", business, maxCount, DoomAiSection.CHANNELS, inverted = true)
    }
}

/*
 * Keeps Compose states in step with a flow of call logs. For each list it reads the chosen range
 * and custom bounds, builds the analytics window, and computes the report and channel summary on
 * the IO dispatcher. The four outputs are reported only after both computations finish. Any other
 * failure sets the failed flag and ends loading.
 */
/**
 * Collects the call logs and, for each emission, rebuilds the analytics
 * window, the report and the channel summary. A newer emission cancels
 * the work still running for the previous one.
 */
private suspend fun collectCallAnalytics(
    logsFlow: Flow<List<CallLogEntity>>,
    rangeState: () -> CallAnalyticsRange,
    customStartState: () -> Long?,
    customEndState: () -> Long?,
    onWindow: (AnalyticsWindow) -> Unit,
    onChannels: (WhatsAppCallTracker.ChannelSummary) -> Unit,
    onReport: (CallAnalytics) -> Unit,
    onReading: (Boolean) -> Unit,
    onReadFailed: (Boolean) -> Unit,
) {
    try {
        // collectLatest cancels the work for an older list when a newer one arrives, so slow work
        // never overwrites fresher results.
        logsFlow.conflate().collectLatest { logs ->
            val chosenRange = rangeState()
            val chosenStart = customStartState()
            val chosenEnd = customEndState()
            // The earliest call timestamp, or null when there are no calls.
            val window = buildAnalyticsWindow(
                chosenRange,
                chosenStart,
                chosenEnd,
                logs.minOfOrNull { it.timestamp },
            )
            val analytics = withContext(Dispatchers.IO) {
                computeCallAnalytics(logs, window)
            }
            val channels = withContext(Dispatchers.IO) {
                WhatsAppCallTracker.channelSummary(
                    window.startMillis,
                    window.endMillis,
                )
            }
            // withContext checks for cancellation on return, so work for a superseded list writes
            // none of these states.
            onWindow(window)
            onChannels(channels)
            onReport(analytics)
            onReadFailed(false)
            onReading(false)
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the caller's scope ends collection and is not reported as a
        // failure.
        throw cancelled
    } catch (_: Exception) {
        // Reading or computing failed: flag the failure and stop loading.
        onReadFailed(true)
        onReading(false)
    }
}

/*
 * Private immutable tile record of label, value and note text, tied to a DoomAiSection.
 */
private data class KpiTileData(
    val label: String,
    val value: String,
    val note: String,
    val section: DoomAiSection
) {
}
