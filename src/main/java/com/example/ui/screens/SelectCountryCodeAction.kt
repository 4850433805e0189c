/*
 * Writes the tapped item's dial code into the shared selected-code state when used as a click
 * callback, replacing any earlier choice.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.util.CountryCodeInfo

/** Select a country code chip. */
internal class SelectCountryCodeAction(
    private val item: CountryCodeInfo,
    private val selectedCountryCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() { selectedCountryCode.value = item.dialCode }
}
