/*
 * Forwards the checked state, preferences and context to the switch's own applyAction, so the
 * behaviour is defined there rather than here.
 */
package com.example.ui.components

import android.content.Context

import com.example.data.repository.UserPreferencesRepository

suspend fun applyCallActionSwitch(
    action: CallActionSwitch,
    userPrefs: UserPreferencesRepository,
    checked: Boolean,
    context: Context
) {
    action.applyAction(userPrefs, checked, context)
}
