/*
 * Renders one selected world-clock city row in a lazy list, timed from the shared now. Clicking
 * the row marks interaction, removes the city from the shared list state and reports the new list.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.util.WorldClockManager
import java.util.Date

internal class RemoveCityItemContent(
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
        // Filtering by id drops every entry with that id and assigns a new list. The callback then
        // gets the updated value.
        WorldClockCityRow(
            city = city,
            isSelected = true,
            timeText = WorldClockManager.getTimeFormatted(city, false, now),
            onClick = {
                hasInteracted.value = true
                currentList.value = currentList.value.filter { it.id != city.id }
                onCitiesUpdated(currentList.value)
            }
        )
    }
}
