/*
 * Copies the account holder's own name and phone from a private SharedPreferences file into
 * CallerNameRules. Reads are wrapped so that a failure never escapes. When anything was found the
 * name is always handed on, while the phone only fills an empty slot.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences

/**
 * A tiny, defensive bridge that copies the user's own name and phone from the
 * mirrored settings SharedPreferences into [CallerNameRules].
 *
 * This class reads ONLY the two fields needed.
 */
object AccountHolderIdentity {

    private const val MIRROR_PREFS = "whocaller_local_settings"
    private const val KEY_NAME = "user_profile_name"
    private const val KEY_PHONE = "user_profile_phone"

    /**
     * It tries to pull our own name/number from the mirrored SharedPreferences into
     * [CallerNameRules]. A failure while reading the store is logged and whatever was
     * read up to that point is still used.
     *
     * @return true when a name or phone was found and recorded this turn.
     */
    fun refresh(context: Context): Boolean {
        // If applicationContext throws or yields null, the passed context itself is used to open
        // the preferences.
        val appContext = runCatching { context.applicationContext }.getOrNull() ?: context
        var name = ""
        var phone = ""
        try {
            val prefs: SharedPreferences =
                appContext.getSharedPreferences(MIRROR_PREFS, Context.MODE_PRIVATE)
            // Missing keys and null values both become empty strings, and surrounding whitespace
            // is dropped, so "  x  " is kept as "x".
            name = prefs.getString(KEY_NAME, "")?.trim().orEmpty()
            phone = prefs.getString(KEY_PHONE, "")?.trim().orEmpty()
        } catch (t: Throwable) {
            // If reading the phone throws after the name was read, the name keeps its value and
            // the phone stays empty, so the name is still recorded.
            SafeLog.w("AccountHolderIdentity", "The profile copy could not be read", t)
        }
        if (name.isEmpty() && phone.isEmpty()) return false
        // In the phone-only case this receives an empty name.
        CallerNameRules.rememberAccountHolderName(name)
        // Phone: an already known account holder phone is not overwritten;
        // when it is not set, this mirror's copy is assigned directly.
        if (CallerNameRules.accountHolderPhone().isBlank()) {
            CallerNameRules.rememberAccountHolderPhone(phone)
        }
        // The early return above leaves at least one field non-empty, so this yields true.
        return name.isNotEmpty() || phone.isNotEmpty()
    }
}
