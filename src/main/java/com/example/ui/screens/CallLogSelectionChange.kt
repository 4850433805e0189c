/*
 * Checkbox handler that adds or removes the row's phone in the shared selection list, driven by
 * the checked flag it receives.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallLogEntity

internal class CallLogSelectionChange(
    private val log: CallLogEntity,
    private val selectedPhoneNumbers: MutableState<List<String>>,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        if (checked) {
            // Appends even when the number is already present, so repeated checks can duplicate
            // it.
            selectedPhoneNumbers.value = selectedPhoneNumbers.value + log.phone
        } else {
            selectedPhoneNumbers.value = selectedPhoneNumbers.value - log.phone
        }
    }
}
