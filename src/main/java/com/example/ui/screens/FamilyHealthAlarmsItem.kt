/*
 * Draws one selectable chip for a preset alarm title in a lazy list; tapping it makes that preset
 * the shared choice and clears any typed custom title. The caller's two MutableState values are
 * the shared state, and each chip in the row compares selectedPreset against its own preset to
 * decide whether it is highlighted, so picking one chip visually deselects the others. Styling
 * branches on WhoCallerThemeStyle.isTron(): in that style the chip's own containers are
 * transparent and a plate modifier paints its background and edges, otherwise plain Material
 * scheme colors apply.
 */
package com.example.ui.screens

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronCutShape
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronRed
import com.example.ui.theme.WhoCallerThemeStyle

@Composable
internal fun LazyItemScope.FamilyHealthAlarmsItem(
    preset: String,
    selectedPreset: MutableState<String>,
    customTitle: MutableState<String>,
) {
    // Selection is a plain string match, so two chips carrying the same preset text would both
    // show as selected.
    val chipSelected = selectedPreset.value == preset
    val chipShape = if (WhoCallerThemeStyle.isTron()) {
        TronCutShape(cut = 8.dp)
    } else {
        RoundedCornerShape(10.dp)
    }
    FilterChip(
        selected = chipSelected,
        onClick = remember(selectedPreset, preset, customTitle) {
            {
                // The handler is remembered on its three inputs so recomposition reuses it, and
                // clearing customTitle here means choosing a preset replaces whatever title was
                // typed.
                selectedPreset.value = preset
                customTitle.value = ""
            }
        },
        modifier = Modifier.then(
            if (WhoCallerThemeStyle.isTron()) {
                // The plate's container color is derived from chipSelected, so in this style the
                // plate rather than the chip's transparent containers shows the selected state.
                Modifier.tronRadiantPlate(
                    8.dp,
                    WhoCallerThemeStyle.filterChipContainer(chipSelected),
                    TronGold,
                    Color.Transparent,
                    TronRed,
                )
            } else {
                // Outside the Tron style nothing is added, leaving the shape and Material colors
                // alone to draw the chip.
                Modifier
            },
        ),
        shape = chipShape,
        label = { FamilyHealthAlarmsChipLabel(preset, chipSelected) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = if (WhoCallerThemeStyle.isTron()) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant,
            labelColor = if (WhoCallerThemeStyle.isTron()) WhoCallerThemeStyle.filterChipContent(chipSelected) else MaterialTheme.colorScheme.onSurfaceVariant,
            selectedContainerColor = if (WhoCallerThemeStyle.isTron()) Color.Transparent else MaterialTheme.colorScheme.secondaryContainer,
            selectedLabelColor = if (WhoCallerThemeStyle.isTron()) WhoCallerThemeStyle.filterChipContent(chipSelected) else MaterialTheme.colorScheme.onSecondaryContainer,
        ),
        border = WhoCallerThemeStyle.filterChipBorder(chipSelected),
    )
}

/** The preset's title on its chip, bold while it is the chosen one. */
@Composable
private fun FamilyHealthAlarmsChipLabel(preset: String, selected: Boolean) {
    Text(preset, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
}
