/*
 * Composable pieces for a call-analytics screen's custom date-range sheet, plus thin wrappers that
 * read or write Compose MutableState, a theme-aware look builder and colour helpers. The caller
 * owns every flag and value and passes them in as MutableState, so a write here recomposes
 * whatever reads that state. Tapping a date row raises a picker flag and lowers the sheet flag.
 * "Show me" stores the CUSTOM range and clears the flag it was given. "Not now" only clears the
 * sheet flag.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiHueScheme
import com.example.ui.theme.DoomAiPalette
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.doomAiPlatedSurface
import com.example.util.WhatsAppCallTracker

/**
 * The wrappers below do nothing but get or set .value. A set done through them is an ordinary
 * snapshot write, so every composable reading that state recomposes.
 */
private fun selectedRangeOf(state: MutableState<CallAnalyticsRange>): CallAnalyticsRange = state.value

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
