/*
 * Saves a caller as a contact by renaming every stored form of the number, upserting the caller
 * row, copying the name and tag into the call log, then updating the system phone book, cloud
 * backup and name suggestion, in that order. The three number forms savedPhone, clean and last10
 * go together to each DAO query, while phone only reaches the system contact update.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.data.repository.WhoCallerRepository
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import com.example.util.SystemContactManager
import kotlinx.coroutines.CoroutineScope

suspend fun saveCallerDetails(
    scope: CoroutineScope,
    context: Context,
    savedPhone: String,
    clean: String,
    last10: String,
    savedName: String,
    tag: String,
    notes: String,
    phone: String
) {
    try {
        val db = WhoCallerDatabase.getDatabase(context, scope)
        db.callerDao().updateCallerNameAcrossVariants(savedPhone, clean, last10, savedName)
        val existing = db.callerDao().getCallerByPhone(savedPhone, clean, last10)
        // Keeps the other fields of an existing row but always forces isSpam to false and
        // isContact to true, so a number marked as spam is cleared when it is saved.
        val saved = (existing ?: CallerEntity(phone = savedPhone, name = savedName)).copy(
            phone = savedPhone,
            name = savedName,
            isSpam = false,
            tag = tag,
            isContact = true,
            notes = notes
        )
        db.callerDao().insertCaller(saved)
        // Also store the entry under the cleaned number when it differs
        if (clean.isNotBlank() && clean != savedPhone) {
            db.callerDao().insertCaller(saved.copy(phone = clean))
        }
        db.callLogDao().updateCallerNameForPhone(savedPhone, clean, last10, savedName)
        // A blank tag still overwrites the caller row's tag but leaves the call log tags
        // unchanged.
        if (tag.isNotBlank()) {
            db.callLogDao().updateCallLogTag(savedPhone, clean, last10, tag)
        }
        SystemContactManager.updateContactDetailsInSystemPhoneBook(context, phone, savedPhone, savedName)
        val prefs = UserPreferencesRepository(context)
        LocalProfileBackupManager.triggerAutoCloudSync(context, db, prefs)
        val repo = WhoCallerRepository(
            db.callerDao(),
            db.callLogDao(),
            db.spamReportDao(),
            db.phoneCommentDao()
        )
        repo.suggestName(savedPhone, savedName)
    } catch (e: Exception) {
        // Any failure skips all later steps and does not undo database writes already made.
        SafeLog.w("CallsScreen", "Something in this part did not work", e)
    }
}
