/*
 * Callable object that, when invoked, writes the contact's phone and name as a pair into the
 * shared lookup state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallerEntity

internal class LookupContactSetter(
    private val contact: CallerEntity,
    private val lookupContactState: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        lookupContactState.value = Pair(contact.phone, contact.name)
    }
}
