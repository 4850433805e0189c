/*
 * Shows a country's dial code as a small bold label, colored by the filter chip's selected state
 * and styled as the Tron HUD label under that theme.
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

@Composable
internal fun DialCodeLabel(country: CountryCodeInfo, isTron: Boolean, isSelected: Boolean) {
    // The Tron theme uses its HUD label style; otherwise the ambient text style applies.
    val labelStyle = if (isTron) TronType.hudLabel else LocalTextStyle.current
    // The explicit fontSize and fontWeight override those in labelStyle, so the label is 12 sp
    // bold under both themes.
    Text(
        text = country.dialCode,
        color = WhoCallerThemeStyle.filterChipContent(isSelected),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        style = labelStyle,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}
