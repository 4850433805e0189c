/*
 * Saves a user's edits to a caller's name, tag and comment. It rewrites the local caller rows and
 * call-log entries for the number, then updates the system phone book, starts a backup sync and
 * pushes the name to a shared directory. The steps run one after another in the calling coroutine.
 * An exception at any step skips the rest and is only logged, so earlier writes stay in place.
 * Only a failed cloud push shows a notice to the user.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.data.repository.WhoCallerRepository
import com.example.util.FastCacheManager
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import com.example.util.SystemContactManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveCallerProfile(
    scope: CoroutineScope,
    context: Context,
    baseCaller: CallerEntity,
    phone: String,
    normalizedPhone: String,
    last10Digits: String,
    editedName: String,
    editedTag: String,
    editedComment: String,
) {
    try {
        val callerDb = WhoCallerDatabase.getDatabase(context, scope)
        // When the number was edited, the row and fast-cache entry under the old number are
        // dropped so the profile does not stay under both numbers; a blank new number keeps the
        // old row.
        if (baseCaller.phone != phone && phone.isNotBlank()) {
            callerDb.callerDao().deleteCallerByPhone(baseCaller.phone)
            FastCacheManager.removeFastName(baseCaller.phone)
        }
        callerDb.callerDao().updateCallerNameAcrossVariants(phone, normalizedPhone, last10Digits, editedName)
        val existing = callerDb.callerDao().getCallerByPhone(phone, normalizedPhone, last10Digits)
        // Starts from the stored row when one matches any of the three number forms, so fields not
        // edited here are kept; the saved profile is always marked as a contact and not spam.
        val updatedCaller = (existing ?: baseCaller).copy(
            phone = phone,
            name = editedName,
            isSpam = false,
            tag = editedTag,
            isContact = true,
            notes = editedComment
        )
        callerDb.callerDao().insertCaller(updatedCaller)
        // Also stores a copy keyed by the normalized form, e.g. "+15551234567" beside
        // "555-123-4567"; this is skipped when it is blank or equals phone.
        if (normalizedPhone.isNotBlank() && normalizedPhone != phone) {
            callerDb.callerDao().insertCaller(updatedCaller.copy(phone = normalizedPhone))
        }
        callerDb.callLogDao().updateCallerNameForPhone(phone, normalizedPhone, last10Digits, editedName)
        // A blank tag leaves existing call-log tags unchanged rather than clearing them.
        if (editedTag.isNotBlank()) {
            callerDb.callLogDao().updateCallLogTag(phone, normalizedPhone, last10Digits, editedTag)
        }
        SystemContactManager.updateContactDetailsInSystemPhoneBook(
            context, baseCaller.phone, phone, editedName
        )
        val prefsRepo = UserPreferencesRepository(context)
        LocalProfileBackupManager.triggerAutoCloudSync(context, callerDb, prefsRepo)
        val repoTmp = WhoCallerRepository(
            callerDao = callerDb.callerDao(),
            callLogDao = callerDb.callLogDao(),
            spamReportDao = callerDb.spamReportDao(),
            phoneCommentDao = callerDb.phoneCommentDao()
        )
        // Switches to the main dispatcher for the notice because this function may run off the
        // main thread.
        repoTmp.pushCallerNameToCloud(phone, editedName).onFailure {
            withContext(Dispatchers.Main) {
                TronConsoleNotifier.notify(
                    context,
                    "Saved on this phone. We could not reach the shared directory just now, so this name is not shared yet."
                )
            }
        }
    } catch (e: Exception) {
        // The exception is not rethrown, so the caller gets no signal that the save stopped
        // partway.
        SafeLog.w("CallerProfileDialog", "Something in this part did not work", e)
    }
}
