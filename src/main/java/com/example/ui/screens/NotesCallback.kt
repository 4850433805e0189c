/*
 * Callback taking phone, name and notes that bundles them into one Triple and replaces the shared
 * state value.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Triple

internal class NotesCallback(
    private val activeNotesContact: MutableState<Triple<String, String, String>?>
) : (String, String, String) -> Unit {
    override fun invoke(phone: String, name: String, notes: String) {
        activeNotesContact.value = Triple(phone, name, notes)
    }
}
