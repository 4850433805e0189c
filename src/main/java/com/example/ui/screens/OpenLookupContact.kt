/*
 * Sets the shared active lookup contact to the group's raw phone number paired with its display
 * name.
 */
package com.example.ui.screens

import kotlin.Pair

private class OpenLookupContact(
    private val grouped: GroupedCallLog,
    private val activeLookupContact: androidx.compose.runtime.MutableState<Pair<String, String>?>
) : kotlin.Function0<Unit> {
    override fun invoke() {
        activeLookupContact.value = grouped.rawPhone to grouped.displayName
    }
}
