/*
 * Ends the profile-deletion flow. It clears the loading flag, shows one of two fixed messages
 * through TronConsoleNotifier, then calls onDismiss.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Runs after the profile was deleted; the user is always told how it went,
 * including when the server could not close the company record.
 */
internal fun finishDeleteProfile(
    cloudSaidSuccess: Boolean,
    httpCode: Int,
    context: Context,
    onDismiss: () -> Unit,
    isLoading: MutableState<Boolean>
) {
    isLoading.value = false
    // Both checks must pass for the first message. For example, true with code 500, or false with
    // code 204, both yield the server-failure text.
    val message = if (cloudSaidSuccess && httpCode in 200..299) {
        "Your company details were removed from this phone. The company's records stay with the company."
    } else {
        "Your company details were removed from this phone. The company record could not be closed on the server, so please tell your administrator."
    }
    TronConsoleNotifier.notify(context, message)
    onDismiss()
}
