/*
 * Names the TRON notification channels and keeps an in-memory answer to whether the TRON look is
 * on. readSavedConsoleLook only reads the saved preference and rememberConsoleLook only writes the
 * cache, so isConsoleOn reports false until a caller passes the read result on to
 * rememberConsoleLook.
 */
package com.example.util

import android.content.Context

/**
 * Ids of the separate TRON notification channels, plus a cached flag telling
 * whether the TRON look is on.
 */
object TronNotificationChannels {

    /** Incoming calls. */
    const val INCOMING_CALL_CHANNEL_ID = "whocaller_tron_incoming_calls_channel_v1"

    /** Ongoing calls. */
    const val ONGOING_CALL_CHANNEL_ID = "whocaller_tron_ongoing_calls_channel_v1"

    /** Missed calls. */
    const val MISSED_CALL_CHANNEL_ID = "whocaller_tron_missed_calls_channel_v1"

    /** Messages. */
    const val MESSAGE_CHANNEL_ID = "whocaller_tron_messages_channel_v1"

    /** Alerts. */
    const val ALERT_CHANNEL_ID = "whocaller_tron_alerts_channel_v1"

    /** Confirmations. */
    const val CONFIRMATION_CHANNEL_ID = "whocaller_tron_confirmations_channel_v1"

    /** The call-card quick bar. */
    const val QUICK_BAR_CHANNEL_ID = "whocaller_tron_quick_bar_channel_v1"

    private const val THEME_MODE_KEY = "theme_mode"

    /** null = no cached answer yet; the look counts as off. */
    @Volatile
    private var consoleOnAnswer: Boolean? = null

    /** Synchronous flag from the cache; false while nothing is cached. */
    fun isConsoleOn(context: Context): Boolean = consoleOnAnswer ?: false

    /** The cached look answer, or null when none has been remembered yet. */
    internal fun knownConsoleOn(): Boolean? = consoleOnAnswer

    /**
     * Reads the saved look from the theme_mode pref; true when it is
     * TRON_AI (case-insensitive), LIGHT assumed when missing.
     */
    internal fun readSavedConsoleLook(context: Context): Boolean {
        // getString may return null, so the elvis falls back to LIGHT, which counts as off.
        val mode = SecurePreferencesVault.getSensitivePrefs(context.applicationContext)
            .getString(THEME_MODE_KEY, "LIGHT")
            ?: "LIGHT"
        // Any casing of TRON_AI gives true, for example tron_ai; LIGHT or any other text gives
        // false.
        return mode.equals("TRON_AI", ignoreCase = true)
    }

    /** Stores the look answer in the cache. */
    internal fun rememberConsoleLook(consoleOn: Boolean) {
        // @Volatile makes this write visible to isConsoleOn on other threads; the answer is not
        // saved back to preferences.
        consoleOnAnswer = consoleOn
    }
}
