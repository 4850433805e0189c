/*
 * Change handler for one phone row. It adds item.second to the selected set when the new value is
 * true and removes it otherwise, writing a new set each time.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Pair
import kotlin.collections.minus
import kotlin.collections.plus

private class PhoneSelectionSwitch(
    private val item: Pair<String, String>,
    private val selectedPhones: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        selectedPhones.value = if (it) selectedPhones.value + item.second else selectedPhones.value - item.second
    }
}
