/*
 * Sets the background-running prompt flag in preferences, only when shouldShow is true.
 */
package com.example

import android.content.SharedPreferences

fun markBackgroundPromptSeen(shouldShow: Boolean, prefs: SharedPreferences) {
    if (shouldShow) {
        prefs.edit().putBoolean("background_running_prompt_seen", true).apply()
    }
}
