/*
 * Renders one row of a country picker in a lazy list and highlights the row whose dialCode equals
 * selectedCountryCode. Selection is read from shared state on each composition, so changing that
 * state redraws the highlight. A tap hands the item, the selected-code state and the
 * sheet-visibility state to WhatsAppDirectCountryClick.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronCutShape
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.util.CountryCodeInfo

class WhatsAppDirectCountryItem(
    private val items: List<CountryCodeInfo>,
    private val isTron: Boolean,
    private val selectedCountryCode: MutableState<String>,
    private val showCountryPickerSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        // Entries are compared by dial code alone, so two countries sharing a code are both
        // highlighted.
        val isSelected = selectedCountryCode.value == info.dialCode
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(if (isTron) TronCutShape(10.dp) else AppShape.card)
                .clickable(
                    onClick = remember(selectedCountryCode, info) {
                        { WhatsAppDirectCountryClick(info, selectedCountryCode, showCountryPickerSheet) }
                    }
                ),
            shape = if (isTron) TronCutShape(10.dp) else AppShape.card,
            color = if (isSelected) {
                // A selected row gets a translucent fill: gold at 18% alpha in Tron mode,
                // otherwise the primary container at 35%.
                if (isTron) TronGold.copy(alpha = 0.18f) else MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
            } else {
                // With no fill or border, an unselected row blends into the sheet background.
                Color.Transparent
            },
            border = if (isSelected) {
                // A 1 dp outline in the accent color marks the selected row.
                BorderStroke(1.dp, if (isTron) TronGold else MaterialTheme.colorScheme.primary)
            } else {
                null
            }
        ) {
            WhatsAppDirectCountryLabel(info, isTron, isSelected)
        }
    }
}
