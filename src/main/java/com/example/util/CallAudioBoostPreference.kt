/*
 * Stores one on/off choice, the loudness boost, behind a small FlagStore interface, so the same
 * read and write logic runs over SharedPreferences or an in-memory map. The Context overloads open
 * the preferences file through the application context and wrap it in PhoneFlagStore. If opening
 * fails, they use a fresh MemoryFlagStore instead. Reads default to false, so a missing key, a
 * failed read and the memory fallback all report the boost as off. Every value passes through
 * normalize on both read and write.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes the owner's on-call loudness boost choice.
 *
 * The boost stays off until the owner turns it on.
 *
 * DATA ONLY. One boolean.
 */
object CallAudioBoostPreference {
    private const val TAG = "CallAudioBoostPreference"

    const val STORE_NAME = "whocaller_call_audio_boost"
    const val KEY_BOOST_ENABLED = "extra_audio_boost_enabled"

    /** The seam the audio code talks to — real preferences on a phone, memory otherwise. */
    interface FlagStore {
        fun readBoolean(key: String, fallback: Boolean): Boolean
        fun writeBoolean(key: String, value: Boolean)
    }

    /** Whether the boost is on. Off until the owner switches it on. */
    fun isEnabled(store: FlagStore): Boolean =
        normalize(store.readBoolean(KEY_BOOST_ENABLED, fallback = false))

    fun setEnabled(store: FlagStore, enabled: Boolean) {
        store.writeBoolean(KEY_BOOST_ENABLED, normalize(enabled))
    }

    /**
     * Each call builds its own store, so nothing is held between calls.
     */
    fun isEnabled(context: Context): Boolean = isEnabled(storeFor(context))

    fun setEnabled(context: Context, enabled: Boolean) = setEnabled(storeFor(context), enabled)

    private fun storeFor(context: Context): FlagStore {
        val preferences = try {
            context.applicationContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
        } catch (failure: Exception) {
            // Fall back to an in-memory store that starts switched off.
            SafeLog.w(TAG, "The extra audio boost choice could not be opened, so it starts switched off", failure)
            return MemoryFlagStore()
        }
        return PhoneFlagStore(preferences)
    }

    /** Every saved value is a valid choice, so normalising one keeps it. */
    fun normalize(chosen: Boolean): Boolean = chosen

    /** The on-device preferences file behind the seam. */
    private class PhoneFlagStore(
        private val preferences: SharedPreferences
    ) : FlagStore {
        override fun readBoolean(key: String, fallback: Boolean): Boolean =
            try {
                // getBoolean throws ClassCastException when the key holds a non-boolean value.
                // That failure and any other return the fallback.
                preferences.getBoolean(key, fallback)
            } catch (failure: Exception) {
                SafeLog.w(TAG, "The extra audio boost choice could not be read, so it starts switched off", failure)
                fallback
            }

        override fun writeBoolean(key: String, value: Boolean) {
            try {
                // apply updates the in-memory copy at once and writes to disk in the background,
                // so a following read already sees the new value.
                preferences.edit().putBoolean(key, value).apply()
            } catch (failure: Exception) {
                SafeLog.w(TAG, "The extra audio boost choice could not be written down", failure)
            }
        }
    }

    /** An in-memory store, also used when the preferences file cannot be opened. */
    class MemoryFlagStore(private val answers: MutableMap<String, Boolean> = HashMap()) : FlagStore {
        /**
         * A key never written returns the fallback.
         */
        override fun readBoolean(key: String, fallback: Boolean): Boolean = answers[key] ?: fallback

        override fun writeBoolean(key: String, value: Boolean) {
            answers[key] = value
        }
    }
}
