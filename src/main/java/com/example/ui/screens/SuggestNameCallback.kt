/*
 * Records a phone and name pair into a shared Compose state when invoked as a two-string callback.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Pair

internal class SuggestNameCallback(
    private val activeSuggestNameContact: MutableState<Pair<String, String>?>
) : (String, String) -> Unit {
    override fun invoke(phone: String, name: String) {
        activeSuggestNameContact.value = Pair(phone, name)
    }
}
