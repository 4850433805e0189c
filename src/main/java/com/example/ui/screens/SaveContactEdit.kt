/*
 * Saves an edited contact by updating the caller table, the call log and the system phone book in
 * turn, then starting a backup sync, sending a name suggestion and showing a notification. The
 * caller row is rewritten under one key, and rows stored under other spellings of the number are
 * removed. All steps run inside one try block.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.api.HostingerSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import com.example.util.SystemContactManager

suspend fun saveContactEdit(
    contactToEdit: CallerEntity,
    newPhone: String,
    db: WhoCallerDatabase,
    clean: String,
    last10: String,
    newName: String,
    newTag: String,
    newNotes: String,
    context: Context,
    prefs: UserPreferencesRepository
) {
        try {
            // The old row is deleted only when the number changed and a new one was given, so a
            // blank new number leaves it in place.
            if (contactToEdit.phone != newPhone && newPhone.isNotBlank()) {
                db.callerDao().deleteCallerByPhone(contactToEdit.phone)
            }
            db.callerDao().updateCallerNameAcrossVariants(newPhone, clean, last10, newName)
            // Look up the row that already exists for this number and update it in place.
            val existing = db.callerDao().getCallerByPhone(newPhone, clean, last10)
            // When canonicalKey yields an empty string, the trimmed input number becomes the key
            // instead.
            val canonicalPhone = ContactKeyRules.canonicalKey(newPhone)
                .takeIf { it.isNotEmpty() } ?: newPhone.trim()
            // An existing row keeps its stored phone; otherwise the edited contact is re-keyed to
            // the canonical number. Saving also clears the spam flag.
            val updatedCaller = (existing ?: contactToEdit).copy(
                phone = existing?.phone ?: canonicalPhone,
                name = newName,
                isSpam = false,
                tag = newTag,
                notes = newNotes
            )
            // The cleanup below skips this row's own key. For example, with newPhone "555-0100",
            // clean "5550100" and stored phone "5550100", only "555-0100" is deleted.
            db.callerDao().insertCaller(updatedCaller)
            // Remove leftover rows stored under the other spellings of this number.
            listOf(newPhone, clean)
                .filter { it.isNotBlank() && it != updatedCaller.phone }
                .distinct()
                .forEach { db.callerDao().deleteCallerRowByExactPhone(it) }
            db.callLogDao().updateCallerNameForPhone(newPhone, clean, last10, newName)
            // The call-log tag changes only for a non-blank tag, so clearing a tag leaves the old
            // log tags.
            if (newTag.isNotBlank()) {
                db.callLogDao().updateCallLogTag(newPhone, clean, last10, newTag)
            }
            // The phone book entry is matched by the number from before the edit.
            SystemContactManager.updateContactDetailsInSystemPhoneBook(
                context = context,
                oldPhone = contactToEdit.phone,
                newPhone = newPhone,
                newName = newName
            )
            LocalProfileBackupManager.triggerAutoCloudSync(context, db, prefs)
            HostingerSyncService.suggestCallerName(newPhone, newName)
            TronConsoleNotifier.notify(context, "Contact updated and saved with your phone book.")
        } catch (e: Exception) {
            // Any failure stops the remaining steps, and only the exception's class name is
            // logged; nothing is rethrown.
            SafeLog.w("ContactsScreen", "A contact could not be written: ${e.javaClass.simpleName}")
        }
    }
