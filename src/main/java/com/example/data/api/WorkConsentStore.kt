/*
 * Stores the user's work agreement in private shared preferences under three keys. Recording
 * writes all three keys together, and withdrawing removes all three.
 */
package com.example.data.api

import android.content.Context
import android.content.SharedPreferences

object WorkConsentStore {

    private const val PREFS_NAME = "whocaller_work_consent_prefs"
    private const val KEY_ACCEPTED = "work_agreement_accepted"
    private const val KEY_ACCEPTED_AT = "work_agreement_accepted_at"
    private const val KEY_VERSION = "work_agreement_version"

    const val VERSION = "2026-10-29"

    fun hasAgreed(context: Context): Boolean {
        val prefs = prefs(context)
        if (!prefs.getBoolean(KEY_ACCEPTED, false)) return false
        // Only an agreement saved under the current VERSION counts, so changing VERSION makes any
        // earlier agreement read as not agreed.
        return prefs.getString(KEY_VERSION, "") == VERSION
    }

    /**
     * Reads 0 if the agreement was never recorded or has been withdrawn.
     */
    fun agreedAt(context: Context): Long = prefs(context).getLong(KEY_ACCEPTED_AT, 0L)

    fun agreedVersion(context: Context): String = prefs(context).getString(KEY_VERSION, "").orEmpty()

    fun recordAgreed(context: Context) {
        // commit writes synchronously, so the stored values are in place when this returns.
        prefs(context).edit()
            .putBoolean(KEY_ACCEPTED, true)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .putString(KEY_VERSION, VERSION)
            .commit()
    }

    fun withdraw(context: Context) {
        prefs(context).edit()
            .remove(KEY_ACCEPTED)
            .remove(KEY_ACCEPTED_AT)
            .remove(KEY_VERSION)
            .commit()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
