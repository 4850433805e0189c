/*
 * Provides two helpers that return the current values of Compose states holding world-clock cities
 * and a date, plus a private composable chip. The chip is a translucent, rounded, clickable
 * surface that lays out its caller's content in a vertically centred row.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens
import com.example.util.WorldClockManager
import java.util.Date

/**
 * Returns the state's current list, so a caller reading it during composition recomposes when the
 * list is replaced.
 */
private fun readWorldCities(
    state: MutableState<List<WorldClockManager.WorldClockCity>>,
): List<WorldClockManager.WorldClockCity> {
    return state.value
}

/**
 * Returns the current Date in the same way as the city list, tracking reads made during
 * composition.
 */
private fun readClockDate(
    state: MutableState<Date>,
): Date {
    return state.value
}

// Clickable bordered surface that hosts a row of summary content.
@Composable
private fun SummaryReadingChip(
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // The explicit clip comes before clickable, so the click ripple stays inside the rounded
    // corners.
    Surface(
        modifier = Modifier
            .heightIn(min = AppTokens.Layout.touchMin)
            .clip(RoundedCornerShape(10.dp))
            .clickable { onClick() },
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        border = BorderStroke(
            0.6.dp,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f),
        ),
    ) {
        // The Row repeats the minimum touch height, so vertical centring spans the whole touch
        // target.
        Row(
            modifier = Modifier
                .heightIn(min = AppTokens.Layout.touchMin)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
