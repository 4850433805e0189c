/*
 * Applies a dial code picked from the country sheet, then hides the sheet by clearing its
 * visibility state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.util.CountryCodeInfo

/** Select a country from the sheet and close it. */
internal class CountryCodePickAction(
    private val country: CountryCodeInfo,
    private val selectedCountryCode: MutableState<String>,
    private val showCountryPickerSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedCountryCode.value = country.dialCode
        // Cleared after the code is written, so one tap both selects and closes.
        showCountryPickerSheet.value = false
    }
}
