/*
 * Builds a WhatsApp send link from the country code, phone and message held in Compose state, then
 * opens it in WhatsApp or WhatsApp Business. Only after a launch succeeds is the number recorded
 * in a recent list, which is kept both in state and in SharedPreferences. The launcher first
 * checks the input, then builds the URL, tries the chosen package and finally falls back to any
 * app that handles the link.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.ui.components.TronConsoleNotifier

internal fun readCountryCode(state: MutableState<String>) = state.value
private fun readPhone(state: MutableState<String>) = state.value
private fun readMessage(state: MutableState<String>) = state.value
private fun readDirectUseBusiness(state: MutableState<Boolean>) = state.value
internal fun writeDirectUseBusiness(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readSearchQuery(state: MutableState<String>) = state.value
private fun readRecentItems(state: MutableState<List<WhatsAppDirectRecentItem>>) = state.value

private fun saveRecent(
    prefs: SharedPreferences,
    recent: MutableState<List<WhatsAppDirectRecentItem>>,
    phone: String,
    countryCode: String,
    message: String,
    useBusiness: Boolean
) {
    val current = readRecentItems(recent).toMutableList()
    // Only digits are compared, so "+1 555-0100" and "15550100" count as the same number.
    val cleanPhone = phone.replace(Regex("[^0-9]"), "")
    // One entry per number: drop any older entry with the same digits.
    current.removeAll { it.phone.replace(Regex("[^0-9]"), "") == cleanPhone }
    current.add(0, WhatsAppDirectRecentItem(phone, countryCode, message.take(60), System.currentTimeMillis(), useBusiness))
    // The trim happens after the insert, so a 16th entry pushes out the oldest one.
    val trimmed = current.take(15)
    writeRecentItems(recent, trimmed)
    saveRecentsToPrefs(prefs, trimmed)
}

internal fun launchWhatsApp(
    context: Context,
    phone: MutableState<String>,
    countryCode: MutableState<String>,
    message: MutableState<String>,
    prefs: SharedPreferences,
    recent: MutableState<List<WhatsAppDirectRecentItem>>,
    useBusiness: Boolean
) {
    val cleanPhone = readPhone(phone).replace(Regex("[^0-9]"), "")
    // With fewer than 5 digits nothing is launched and nothing is saved.
    if (cleanPhone.length < 5) {
        TronConsoleNotifier.notify(context, "Please enter a valid phone number")
        return
    }
    val cc = readCountryCode(countryCode).replace(Regex("[^0-9]"), "")
    // With cc "44", "7911" becomes "447911", while "447911" is left unchanged.
    val fullNumber = if (cleanPhone.startsWith(cc)) cleanPhone else cc + cleanPhone
    val encodedMsg = Uri.encode(readMessage(message).trim())
    // A blank or whitespace-only message gives an empty encoding, so the text parameter is left
    // out of the URL.
    val url = if (encodedMsg.isNotBlank()) {
        "https://api.whatsapp.com/send?phone=$fullNumber&text=$encodedMsg"
    } else {
        "https://api.whatsapp.com/send?phone=$fullNumber"
    }

    val pkg = if (useBusiness) "com.whatsapp.w4b" else "com.whatsapp"
    val label = if (useBusiness) "WhatsApp Business" else "WhatsApp"

    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(pkg)
            // This flag lets the intent start from a context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        // The raw phone text is saved here, not the digits-only form.
        saveRecent(prefs, recent, readPhone(phone), readCountryCode(countryCode), readMessage(message), useBusiness)
    } catch (_: Exception) {
        // Fall back to any app that can handle the link.
        try {
            val fallback = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(fallback)
            saveRecent(prefs, recent, readPhone(phone), readCountryCode(countryCode), readMessage(message), useBusiness)
        } catch (_: Exception) {
            TronConsoleNotifier.notify(context, "Could not open $label. Please make sure WhatsApp is installed.")
        }
    }
}
