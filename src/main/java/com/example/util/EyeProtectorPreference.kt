/*
 * Keeps the on/off warm light choice in a lazily opened, cached settings store and mirrors it in a
 * state flow for collectors. setEnabled writes the store and then the flow, and refresh copies the
 * stored value into the flow. Until one of them runs, the flow holds DEFAULT_ENABLED whatever the
 * store says.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The single source of truth for the "warm light" choice.
 *
 * The choice is published as a [StateFlow], so flipping it here reaches every
 * collector at once, with no restart and no need for a broadcast.
 *
 * The choice is stored in an encrypted store rather than in an unprotected
 * general store (see [SecureEncryptedPreferencesFactory]).
 */
object EyeProtectorPreference {

    private const val PREFS_FILE = "whocaller_eye_comfort_prefs"
    private const val KEY_ENABLED = "eye_comfort_light_enabled"

    /** Off on a fresh install. */
    const val DEFAULT_ENABLED = false

    private const val TAG = "EyeProtector"

    /**
     * Null until the first call that needs the store; volatile so the unlocked read in storeFor
     * sees a store published by another thread.
     */
    @Volatile
    private var store: SharedPreferences? = null

    private val _enabled = MutableStateFlow(DEFAULT_ENABLED)

    /** Whether the warm light is on. */
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private fun storeFor(context: Context): SharedPreferences {
        val cached = store
        if (cached != null) return cached
        // The lock-free read above serves every later call. The re-check inside the lock makes two
        // threads racing on the first call open only one store.
        return synchronized(this) {
            store ?: openStore(context).also { store = it }
        }
    }

    // A settings store that will not open must not crash the setting toggle.
    // Degrade to an in-memory store so the current session still works; the
    // choice is then not kept beyond this process.
    private fun openStore(context: Context): SharedPreferences {
        return try {
            SecureEncryptedPreferencesFactory.create(context.applicationContext, PREFS_FILE)
        } catch (error: Exception) {
            SafeLog.w(TAG, "The encrypted store for the warm light could not be opened", error)
            // This fallback is cached like a real store, so the encrypted store is not retried and
            // every later read and write in this process stays in memory.
            SecureEncryptedPreferencesFactory.InMemorySharedPreferences()
        }
    }

    /** Reads the stored choice directly, outside the flow. */
    fun readStoredChoice(context: Context): Boolean =
        storeFor(context).getBoolean(KEY_ENABLED, DEFAULT_ENABLED)

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() writes asynchronously; the flow is set without waiting, so collectors see the
        // new value at once.
        storeFor(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        _enabled.value = enabled
    }

    /** Re-reads the stored choice into the flow, so a change made elsewhere is
     *  picked up without restarting the app. */
    fun refresh(context: Context) {
        // With nothing stored yet, readStoredChoice yields DEFAULT_ENABLED, so a fresh install
        // publishes false.
        _enabled.value = readStoredChoice(context)
    }
}
