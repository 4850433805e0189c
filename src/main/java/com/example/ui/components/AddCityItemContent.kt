/*
 * Renders one unselected world-clock city row, timed from the shared now. Clicking the row marks
 * interaction, appends the city to the shared list state and reports the new list.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.util.WorldClockManager
import java.util.Date

internal class AddCityItemContent(
    private val items: List<Any?>,
    private val now: Date,
    private val onCitiesUpdated: (List<WorldClockManager.WorldClockCity>) -> Unit,
    private val hasInteracted: MutableState<Boolean>,
    private val currentList: MutableState<List<com.example.util.WorldClockManager.WorldClockCity>>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The item at this index must be a WorldClockCity, or the cast throws.
        val city = items[index] as WorldClockManager.WorldClockCity
        // Appending builds a new list, so the state is replaced rather than mutated. The callback
        // then sees the list with this city.
        WorldClockCityRow(
            city = city,
            isSelected = false,
            timeText = WorldClockManager.getTimeFormatted(city, false, now),
            onClick = {
                hasInteracted.value = true
                currentList.value = currentList.value + city
                onCitiesUpdated(currentList.value)
            }
        )
    }
}
