/*
 * Draws one Material 3 FilterChip for the filter at the given index, labelled from the filter's
 * name and marked selected when it equals activeFilter. Taps report the filter through
 * onFilterSelect. Shape depends on tronMode, while colours and border come from
 * WhoCallerThemeStyle keyed on the selection flag.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.example.ui.CallFilter
import com.example.ui.components.TronCutShape
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle

import java.util.Locale

// One chip in the call filter row.
@Composable
fun LazyItemScope.CallFilterItem(
    items: Array<CallFilter>,
    index: Int,
    activeFilter: CallFilter,
    tronMode: Boolean,
    onFilterSelect: (CallFilter) -> Unit
) {
    // index must lie within items, or this throws before anything is drawn.
    val filter = items[index]
    // Lowercases the whole name and then capitalises only its first character, so "MISSED" becomes
    // "Missed". Locale.ROOT keeps the label the same whatever the device language.
    val name = filter.name.lowercase()
        .replaceFirstChar { ch -> ch.titlecase(Locale.ROOT) }
    // Selection is worked out on each composition from activeFilter, not stored here.
    val selected = (activeFilter == filter)
    // Tron mode uses the cut chip shape; otherwise the usual chip shape.
    val chipShape: Shape = if (tronMode) TronCutShape(9.dp) else AppShape.chip
    // Both the selected and unselected colour slots get the same values, because each value is
    // already picked from selected.
    FilterChip(
        selected = selected,
        onClick = { onFilterSelect(filter) },
        label = {
            Text(text = name, maxLines = 1, softWrap = false)
        },
        modifier = Modifier.semantics {
            // Screen readers hear the same formatted name that the chip shows.
            contentDescription = name
        },
        shape = chipShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = WhoCallerThemeStyle.filterChipContainer(selected),
            labelColor = WhoCallerThemeStyle.filterChipContent(selected),
            selectedContainerColor = WhoCallerThemeStyle.filterChipContainer(selected),
            selectedLabelColor = WhoCallerThemeStyle.filterChipContent(selected),
        ),
        border = WhoCallerThemeStyle.filterChipBorder(selected)
    )
}
