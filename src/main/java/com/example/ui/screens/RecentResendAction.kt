/*
 * Refills phone and country code from a recent entry, then hands off to launchWhatsApp with the
 * entry's business flag.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Fill and launch immediately on Send Again tap. */
internal class RecentResendAction(
    private val recent: WhatsAppDirectRecentItem,
    private val phoneNumberInput: MutableState<String>,
    private val selectedCountryCode: MutableState<String>,
    private val messageInput: MutableState<String>,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val recentsList: MutableState<List<WhatsAppDirectRecentItem>>,
) : () -> Unit {
    override fun invoke() {
        phoneNumberInput.value = recent.phone
        selectedCountryCode.value = recent.countryCode
        // The message input goes in as it stands, not from the recent entry; phone and code are
        // set first so the launch sees them.
        launchWhatsApp(context, phoneNumberInput, selectedCountryCode, messageInput, prefs, recentsList, recent.isBusiness)
    }
}
