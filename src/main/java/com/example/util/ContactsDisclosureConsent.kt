/*
 * Persists the contacts-disclosure decision in private SharedPreferences as accepted and decided
 * flags, an acceptance time and the disclosure version. recordAccepted and recordDenied each write
 * all four values in one apply. The readers compare the stored version with VERSION, so a stored
 * acceptance stops counting once VERSION changes, while a denial stays a decision.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers the user's response to the contacts-access disclosure.
 *
 * The version is part of the stored response.  Changing [VERSION] invalidates every
 * existing acceptance.
 */
object ContactsDisclosureConsent {

    const val PREFS_NAME = "whocaller_app_prefs"

    const val VERSION = "2026-10-27"

    private const val KEY_ACCEPTED = "contacts_disclosure_accepted"
    private const val KEY_DECIDED = "contacts_disclosure_decided"
    const val VERSION_KEY = "contacts_disclosure_version"
    private const val KEY_ACCEPTED_AT = "contacts_disclosure_accepted_at"

    /** True only for the currently active disclosure version. */
    fun isAccepted(context: Context): Boolean {
        val prefs = prefs(context)
        // Both checks must pass, so an acceptance recorded under an older version returns false
        // here.
        return prefs.getBoolean(KEY_ACCEPTED, false) &&
            prefs.getString(VERSION_KEY, "") == VERSION
    }

    /**
     * True if the user has made a decision: a denial counts for any version, an acceptance
     * only for the current one.
     */
    fun hasDecided(context: Context): Boolean {
        val prefs = prefs(context)
        // With no decision recorded, the accepted flag is not consulted. After a denial the
        // version is irrelevant, since recordDenied removes it.
        if (!prefs.getBoolean(KEY_DECIDED, false)) return false
        if (!prefs.getBoolean(KEY_ACCEPTED, false)) return true
        return prefs.getString(VERSION_KEY, "") == VERSION
    }

    /** Wall-clock time of the stored acceptance, or 0 if none was stored. */
    fun acceptedAt(context: Context): Long {
        return prefs(context).getLong(KEY_ACCEPTED_AT, 0L)
    }

    /** The version a stored acceptance belongs to. */
    fun version(context: Context): String = prefs(context).getString(VERSION_KEY, "") ?: ""

    fun recordAccepted(context: Context) {
        prefs(context).edit()
            .putBoolean(KEY_ACCEPTED, true)
            .putBoolean(KEY_DECIDED, true)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .putString(VERSION_KEY, VERSION)
            .apply()
    }

    fun recordDenied(context: Context) {
        // Resets the acceptance time to 0 and drops the version key, so acceptedAt and version
        // report no acceptance after a denial.
        prefs(context).edit()
            .putBoolean(KEY_ACCEPTED, false)
            .putBoolean(KEY_DECIDED, true)
            .putLong(KEY_ACCEPTED_AT, 0L)
            .remove(VERSION_KEY)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
