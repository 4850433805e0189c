/*
 * Click callback that toggles one contact's phone in the shared selection set. isChecked is
 * captured when the callback is built, so a row that was checked removes the number and an
 * unchecked row adds it.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

internal class PhoneSelectionToggle(
    private val isChecked: Boolean,
    private val contact: CallerEntity,
    private val selectedPhones: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedPhones.value =
            if (isChecked) {
                selectedPhones.value - contact.phone
            } else {
                selectedPhones.value + contact.phone
            }
    }
}
