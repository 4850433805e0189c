/*
 * Checkbox callback that sets the selection instead of flipping it. The checked argument decides:
 * true adds the contact's phone and false removes it, and repeats change nothing because it is a
 * set.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

internal class PhoneCheckChangeHandler(
    private val contact: CallerEntity,
    private val selectedPhones: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedPhones.value =
            if (checked) {
                selectedPhones.value + contact.phone
            } else {
                selectedPhones.value - contact.phone
            }
    }
}
