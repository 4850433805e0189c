/*
 * Builds the smaller pieces of the call analytics screen: a strip of date-range chips, a card
 * showing custom dates, an empty-report card and a loading card. Each piece takes a DoomAiLook,
 * picks a section hue from it and builds its content through that look's panel, heading, chip and
 * insight helpers. None of them holds state. The selected range, the dates and the callbacks all
 * come from the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiSection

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
                section = section,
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
    look.panel(modifier = Modifier, hue = section, correctEmphasis = true) {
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
    look.panel(modifier = Modifier, hue = section, correctEmphasis = true) {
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
