/*
 * Renders a country chip's label showing flag and dial code, styled by the Tron flag and by
 * whether the chip is selected.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.CountryCodeInfo

// ─────────────── Country Code Chip Label ───────────────

internal class CountryCodeChipLabel(
    private val item: CountryCodeInfo,
    private val isTron: Boolean,
    private val isSelected: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Flag and dial code are joined by one space, so an empty flag leaves a leading space
        // before the code.
        val text = "${item.flag} ${item.dialCode}"
        // The explicit 11 sp size overrides whatever size the chosen style carries, and the weight
        // moves from Medium to Bold when selected.
        Text(
            text = text,
            style = if (isTron) TronType.hudLabel else LocalTextStyle.current,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            color = WhoCallerThemeStyle.filterChipContent(isSelected),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}
