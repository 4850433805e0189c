/*
 * Stores the contact-tags setting and announces it: true gives the labels-enabled message and
 * false gives the labels-hidden one.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier

suspend fun setContactTagsEnabled(userPrefs: UserPreferencesRepository, enabled: Boolean, context: Context) {
    userPrefs.setContactTagsEnabled(enabled)
    TronConsoleNotifier.notify(context, if (enabled) "✅ Contact & CRM labels enabled" else "Contact labels hidden")
}
