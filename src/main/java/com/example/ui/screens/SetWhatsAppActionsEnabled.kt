/*
 * Persists whether WhatsApp and Work actions are enabled, waits for that suspend write, then
 * reports the result through a console notice.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setWhatsAppActionsEnabled(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    userPrefs.setWhatsAppActionsEnabled(enabled)
    TronConsoleNotifier.notify(context, if (enabled) "✅ WhatsApp & Work actions enabled" else "WhatsApp & Work actions hidden")
}
