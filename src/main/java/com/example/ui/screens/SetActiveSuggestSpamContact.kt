/*
 * Marks a phone and name pair as the active suggest-spam contact by writing it into shared Compose
 * state.
 */
package com.example.ui.screens

import kotlin.Pair

private class SetActiveSuggestSpamContact(
    private val activeSuggestSpamContact: androidx.compose.runtime.MutableState<Pair<String, String>?>
) : kotlin.jvm.functions.Function2<String, String, Unit> {
    override fun invoke(phone: String, name: String) {
        activeSuggestSpamContact.value = phone to name
    }
}
