/*
 * Renders call-log analytics as a stack of themed panels built through a DoomAiLook, which
 * supplies each panel's frame, heading, insight text, section hue and text styles.
 * OutcomeFactsCard turns the outcome counts into a caption plus three label/value rows.
 * TopCallersCard ranks callers and hands each one to CallerRow, which draws a numbered row with an
 * optional avatar and a bar scaled to the busiest caller. The public screen entry point builds
 * locale-aware formatting lambdas and passes them to DoomAiCallAnalyticsRoot. A preview feeds the
 * screen sample analytics and three windows.
 */
package com.example.ui.screens

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.R
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiSection
import java.text.NumberFormat

@Composable
private fun DoomAiCallAnalyticsRoot(
    formatNumber: (Int) -> String,
    formatDuration: (Long) -> String,
    formatRecencyLabel: (Long?) -> String,
    formatSpamLabel: (Int) -> String,
    formatUnnamedLabel: (Int) -> String,
    formatWindowRangeLabel: (String, String) -> String,
    formatWindows: (Int) -> String,
) {
    // The hue scheme comes from the composition local, so the root must sit inside a provider of
    // LocalDoomAiHues. Both caption strings are resolved here from resources once per composition.
    val scheme = LocalDoomAiHues.current
    val look = DoomAiLook()
    val noCallsLogged = stringResource(R.string.call_analytics_caption_no_calls_logged)
    val noCalls = stringResource(R.string.call_analytics_caption_no_calls)
}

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

/**
 * Lays out one ranked caller as a label row above a thin proportional bar. The maxCount argument
 * must be at least 1, because it is used as the bar's divisor.
 */
@Composable
private fun CallerRow(
    look: DoomAiLook,
    caller: CallerSummary,
    maxCount: Int,
    hue: DoomAiHue,
    position: Int,
) {
    val scheme = LocalDoomAiHues.current
    val displayName = caller.resolvedName
    // An image is shown only when the caller has a contact candidate and the avatar lookup returns
    // a model. Otherwise the row shows no avatar.
    val avatar = caller.contactCandidate?.let { MissedHorizonsGardenDashboard.avatar(it) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "$position",
                color = scheme.text.caption,
                style = look.captionStyle(),
                maxLines = 1,
            )
            if (avatar != null) {
                AsyncImage(
                    model = avatar,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape),
                )
            }
            // The name takes all width left over after the rank and count. It is cut with an
            // ellipsis, so a long name cannot push the count out of the row.
            Text(
                displayName,
                color = scheme.text.body,
                style = look.bodyStyle(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                "${caller.callCount}",
                color = scheme.text.caption,
                style = look.captionStyle(),
                maxLines = 1,
            )
        }
        // The full-width track is drawn at 55% alpha of the scheme's track colour. The inner box
        // fills a fraction of the track in the section accent.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(scheme.track.copy(alpha = 0.55f), RoundedCornerShape(2.dp)),
        ) {
            // The fill fraction is callCount divided by maxCount, kept between 0 and 1. In the
            // preview, 8 calls against 12 gives about 0.67 of the width, and 5 against 12 gives
            // about 0.42.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((caller.callCount.toFloat() / maxCount.toFloat()).coerceIn(0f, 1f))
                    .background(hue.accent(scheme), RoundedCornerShape(2.dp)),
            )
        }
    }
}

/**
 * Only available on API levels at or above BAKLAVA, a limit also carried by the preview.
 */
@RequiresApi(Build.VERSION_CODES.BAKLAVA)
@Composable
fun DoomAiCallAnalyticsScreen(
    analytics: CallAnalytics?,
    windows: List<CallWindow>,
    selectedWindowFingerprint: String,
    onWindowSelected: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Counts are formatted with the default locale's integer grouping, so 1234 shows as "1,234" in
    // a US locale. Durations, recency, spam, unnamed and window-range labels are formatted by the
    // analyzer and detail helpers.
    DoomAiCallAnalyticsRoot(
        formatNumber = { NumberFormat.getIntegerInstance().format(it) },
        formatDuration = { CallLogAnalyzer.formatDuration(it) },
        formatRecencyLabel = { CallAnalyticsDetailUi.formatRecencyLabel(it) },
        formatSpamLabel = { CallAnalyticsDetailUi.formatSpamLabel(it) },
        formatUnnamedLabel = { CallAnalyticsDetailUi.formatUnnamedLabel(it) },
        formatWindowRangeLabel = { start, end -> CallAnalyticsDetailUi.formatWindowRangeLabel(start, end) },
        formatWindows = { NumberFormat.getIntegerInstance().format(it) },
    )
}

/**
 * Shows the screen with sample data and no-op callbacks. The selected fingerprint matches the
 * copied 30-day window.
 */
@Preview(showBackground = true)
@RequiresApi(Build.VERSION_CODES.BAKLAVA)
@Composable
private fun DoomAiCallAnalyticsScreenPreview() {
    DoomAiCallAnalyticsScreen(
        analytics = sampleCallAnalytics(),
        windows = previewWindows(),
        selectedWindowFingerprint = "preview-30d",
        onWindowSelected = {},
        onBack = {},
    )
}

/**
 * The sample duration is 24*60*60 = 86,400 seconds, which is one day. The spam field pairs a
 * caller rollup with a count of 7. Caller counts descend 12, 8, 5, which is the busiest-first
 * order the bars rely on.
 */
private fun sampleCallAnalytics(): CallAnalytics = CallAnalytics(
    source = CallLogAnalyzer.SOURCE_NATIVE_DEFAULT_DIALER,
    availability = com.example.callAnalytics.CallEligibility.DEFAULT_DIALER,
    totalCalls = 42,
    incomingCalls = 18,
    outgoingCalls = 15,
    missedCalls = 3,
    rejectedCalls = 2,
    voicemailCalls = 1,
    blockedCalls = 1,
    totalDurationSeconds = 24 * 60 * 60L,
    uniquePeople = 14,
    oneOffPeople = 6,
    repeatPeople = 8,
    topCallers = listOf(
        CallerSummary(name = "Sarah Chen", number = "+1 555 0101", callCount = 12, answeredCalls = 10, totalDurationSeconds = 7200),
        CallerSummary(name = "Mike Rivera", number = "+1 555 0102", callCount = 8, answeredCalls = 6, totalDurationSeconds = 3600),
        CallerSummary(name = "Unknown", number = "", callCount = 5, answeredCalls = 2, totalDurationSeconds = 900),
    ),
    spam = com.example.callAnalytics.CallerRollup(
        number = "+1 555 0199",
        name = "Spammer X",
        count = 7,
    ) to 7,
    unnamedPeople = 11,
)

/**
 * The copies give the 7-day and 30-day windows preview-only fingerprints, while the all-time
 * window keeps its own.
 */
private fun previewWindows(): List<CallWindow> = listOf(
    CallWindows.Cumulative.ALL,
    CallWindows.Cumulative.LAST_7_DAYS.copy(fingerprint = "preview-7d"),
    CallWindows.Cumulative.LAST_30_DAYS.copy(fingerprint = "preview-30d"),
)
