/*
 * Updates the administrator login state holders once a password check has a result.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Applies the result of an administrator password check: clears the checking flag and the
 * entered password, then either marks the administrator verified or shows the failure.
 */
internal fun applyAdministratorCheck(
    confirmed: Boolean,
    failure: String?,
    isCheckingAdministrator: MutableState<Boolean>,
    administratorPassword: MutableState<String>,
    administratorVerified: MutableState<Boolean>,
    administratorError: MutableState<String?>
) {
    // Both of these resets happen on either path, so the spinner stops and the typed password is
    // not kept.
    isCheckingAdministrator.value = false
    administratorPassword.value = ""
    if (confirmed) {
        administratorVerified.value = true
        administratorError.value = null
    } else {
        // On failure, administratorVerified keeps its old value, and a null failure clears the
        // shown error.
        administratorError.value = failure
    }
}
