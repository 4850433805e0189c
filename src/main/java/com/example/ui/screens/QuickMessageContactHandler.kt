/*
 * A (phone, name) callback that stores each call's pair in the given state, replacing any earlier
 * one.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

/** Handler to open QuickMessage screen for a contact. */
internal class QuickMessageContactHandler(
    private val activeQuickMessageContact: MutableState<Pair<String, String>?>
) : (String, String) -> Unit {
    override fun invoke(phone: String, name: String) {
        activeQuickMessageContact.value = Pair(phone, name)
    }
}
