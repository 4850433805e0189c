/*
 * Acts as a (phone, name) callback that overwrites a shared Compose state with the latest pair.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Pair

internal class FollowUpCallback(
    private val activeFollowUpContact: MutableState<Pair<String, String>?>
) : (String, String) -> Unit {
    override fun invoke(phone: String, name: String) {
        activeFollowUpContact.value = Pair(phone, name)
    }
}
