/*
 * Applies a user's edit of name, tag and notes for one phone to stored call logs and callers, then
 * records a name suggestion. Rows are matched by raw, digit-only and normalized forms, so every
 * stored variant of the number gets the change. Any exception is logged and swallowed, leaving
 * earlier writes in place.
 */
package com.example.ui

import android.app.Application

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog

import kotlinx.coroutines.CoroutineScope

internal class NotifyContactUpdatedWork(
        private val phone: String,
        private val model: WhoCallerViewModel,
        private val trimmed: String,
        private val tag: String,
        private val notes: String
) {

    suspend fun execute(scope: CoroutineScope) {
                try {
                    // The result differs from phone whenever the regex removes a character; the
                    // check before the second insert relies on that.
                    val digits = WhoCallerViewModel.CLEAN_DIGITS_PLUS_REGEX.replace(phone, "")
                    val normalized = PhoneNumberNormalizer.normalize(phone)
                    
                    val db = WhoCallerDatabase.getDatabase(model.getApplication<Application>(), scope)
                    // Update call logs by raw, digits, AND normalized
                    db.callLogDao().updateCallerNameForPhone(phone, digits, normalized, trimmed)
                    // A blank tag leaves existing call-log tags untouched rather than clearing
                    // them.
                    if (tag.isNotBlank()) {
                        db.callLogDao().updateCallLogTag(phone, digits, normalized, tag)
                    }
                    db.callerDao().updateCallerNameAcrossVariants(phone, digits, normalized, trimmed)
                    val existing = db.callerDao().getCallerByPhone(phone, digits, normalized)
                    val base = existing ?: CallerEntity(phone, trimmed)
                    // Blank input keeps the stored value, or empty when no caller exists.
                    val updatedTag = if (tag.isNotBlank()) tag else existing?.tag ?: ""
                    val updatedNotes = if (notes.isNotBlank()) notes else existing?.notes ?: ""
                    // isContact is always true here, whatever the stored row held.
                    val updated = base.copy(phone, trimmed, false, tag = updatedTag, notes = updatedNotes, isContact = true)
                    db.callerDao().insertCaller(updated)
                    // The second copy is written only when digits is a distinct, non-blank key.
                    if (digits.isNotBlank() && digits != phone) {
                        db.callerDao().insertCaller(updated.copy(phone = digits))
                    }
                    model.repository.suggestName(phone, trimmed)
                } catch (e: Exception) {
                    SafeLog.w("WhoCallerViewModel", "Something in this part did not work", e)
                }
    }
}
