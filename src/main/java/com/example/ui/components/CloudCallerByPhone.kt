/*
 * Opens the app database and queries the caller table with three forms of one number, so a stored
 * row matches whichever form it was saved under.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.CoroutineScope

/**
 * Looks up the locally stored caller row by raw, clean and normalized phone number.
 */
internal suspend fun lookupCallerByPhone(
    cleanDigits: String,
    context: Context,
    coroutineScope: CoroutineScope,
    phone: String
): CallerEntity? {
    // The canonical form is derived from the cleaned digits, not the raw phone.
    val canonicalPhone = PhoneNumberNormalizer.normalize(cleanDigits)
    val db = WhoCallerDatabase.getDatabase(context, coroutineScope)
    return db.callerDao().getCallerByPhone(phone, cleanDigits, canonicalPhone)
}
