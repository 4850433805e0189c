/*
 * Copies a recent entry's phone and country code back into the form states without launching
 * anything.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

/** Load a recent item back into the form (no launch). */
internal class RecentFillAction(
    private val recent: WhatsAppDirectRecentItem,
    private val phoneNumberInput: MutableState<String>,
    private val selectedCountryCode: MutableState<String>,
    private val messageInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        phoneNumberInput.value = recent.phone
        selectedCountryCode.value = recent.countryCode
        // A blank stored message leaves the current message input untouched instead of clearing
        // it.
        if (recent.lastMessage.isNotBlank()) messageInput.value = recent.lastMessage
    }
}
