/*
 * Draws one selectable chip in a lazy list of country dial codes. A chip counts as selected when
 * the shared selectedCountryCode state equals its dialCode. Clicking stores that dialCode in the
 * state, so on recomposition the previously selected chip loses its selected colours and this one
 * gains them.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronCutShape
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.CountryCodeInfo

class CountryCodeItemContent(
    private val items: List<CountryCodeInfo>,
    private val isTron: Boolean,
    private val selectedCountryCode: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        // Example: with the state at "+44", only chips whose dialCode is "+44" match; duplicate
        // dialCodes would all show as selected.
        val isSelected = selectedCountryCode.value == info.dialCode
        // The same shape goes to clip and shape, so the click ripple stays inside the drawn
        // outline.
        Surface(
            modifier = Modifier
                .clip(
                    if (isTron) TronCutShape(cut = 8.dp) else AppShape.pill,
                )
                .clickable(
                    onClick = { selectedCountryCode.value = info.dialCode },
                ),
            shape = if (isTron) TronCutShape(cut = 8.dp) else AppShape.pill,
            color = WhoCallerThemeStyle.filterChipContainer(selected = isSelected),
            border = WhoCallerThemeStyle.filterChipBorder(selected = isSelected),
        ) {
            CountryCodeChipLabel(info, isTron, isSelected)()
        }
    }
}
