/*
 * Invoked with a phone and name, it replaces the shared state value, keeping only the latest pair.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Pair

internal class EnquiryCallback(
    private val activeEnquiryContact: MutableState<Pair<String, String>?>
) : (String, String) -> Unit {
    override fun invoke(phone: String, name: String) {
        activeEnquiryContact.value = Pair(phone, name)
    }
}
