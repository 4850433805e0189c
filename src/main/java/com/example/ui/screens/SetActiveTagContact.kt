/*
 * Writes the phone, name and current tag into the shared active-tag state as a Triple, replacing
 * any previous contact.
 */
package com.example.ui.screens

import kotlin.Triple

private class SetActiveTagContact(
    private val activeTagContact: androidx.compose.runtime.MutableState<Triple<String, String, String?>?>
) : kotlin.jvm.functions.Function3<String, String, String, Unit> {
    override fun invoke(phone: String, name: String, currentTag: String) {
        activeTagContact.value = Triple(phone, name, currentTag)
    }
}
