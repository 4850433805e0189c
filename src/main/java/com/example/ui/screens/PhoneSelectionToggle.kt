/*
 * Click handler for one phone row. It flips the row's normalised number (item.second) in the
 * selected set, using the isChecked value captured when the handler was built.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Pair
import kotlin.collections.minus
import kotlin.collections.plus

private class PhoneSelectionToggle(
    private val isChecked: Boolean,
    private val item: Pair<String, String>,
    private val selectedPhones: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedPhones.value = if (isChecked) selectedPhones.value - item.second else selectedPhones.value + item.second
    }
}
