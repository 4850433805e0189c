/*
 * Records consent for expanded contact pins, then completes the pin that was waiting on that
 * consent and closes the dialog.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.FeatureUsageTracker

suspend fun grantExpandedPinsConsent(
    prefs: UserPreferencesRepository,
    pendingPinContact: MutableState<CallerEntity?>,
    context: Context,
    showExpandedPinsConsentDialog: MutableState<Boolean>,
) {
    prefs.setExpandedPinsConsentGranted(true)
    // Only a waiting contact is pinned and gets a usage session; with none, consent is still
    // saved.
    pendingPinContact.value?.let { contact ->
        prefs.togglePinContact(contact.phone)
        FeatureUsageTracker.startFeatureSession(
            context,
            "EXPANDED_PINNED_CONTACTS",
            "Expanded contact book pins (>3 pinned)"
        )
    }
    pendingPinContact.value = null
    showExpandedPinsConsentDialog.value = false
}
