/*
 * Renders the call analytics screen body from a CallAnalytics result and a WhatsApp channel
 * summary. It shows either a failure card, whose only action hands control back through a retry
 * callback, or a dashboard of five chapter headings, each followed by its cards in a fixed
 * top-to-bottom order. Every visual primitive comes from the shared DoomAiLook. The headline
 * chapter opens with a grid of six figure tiles whose column count follows the available width.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Insights
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiSection
import com.example.util.WhatsAppCallTracker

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
    summary: WhatsAppCallTracker.ChannelSummary,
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
            caption = trendWindowLabel(analytics.trend),
            section = DoomAiSection.HEADLINE,
        ),
        KpiTileData(
            label = "Picked up",
            value = insight.answeredCalls.toString(),
            caption = partCountCaption(insight.answeredCalls, analytics.totalCalls),
            section = DoomAiSection.OUTCOME,
        ),
        KpiTileData(
            label = "Not picked up",
            value = analytics.notPickedUp.toString(),
            caption = partCountCaption(analytics.notPickedUp, analytics.totalCalls),
            section = DoomAiSection.TIMING,
        ),
        KpiTileData(
            label = "People",
            value = analytics.uniquePeople.toString(),
            caption = repeatPeopleCaption(analytics.repeatPeople),
            section = DoomAiSection.CALLERS,
        ),
        KpiTileData(
            label = "Spam",
            value = analytics.spam.toString(),
            caption = partCountCaption(analytics.spam, analytics.totalCalls),
            section = DoomAiSection.SPAM,
        ),
        KpiTileData(
            label = "Turned away",
            value = analytics.blocked.toString(),
            caption = partCountCaption(analytics.blocked, analytics.totalCalls),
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
