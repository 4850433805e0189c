/*
 * Saves the post-call summary contact in three places: the caller table, the fast name cache and
 * the system phone book. Then it triggers an automatic cloud sync. Each step runs only if the
 * earlier ones did not throw, so a failure can leave the stores out of step; errors are only
 * logged.
 */
package com.example

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.FastCacheManager
import com.example.util.LocalProfileBackupManager
import com.example.util.SystemContactManager
import kotlinx.coroutines.CoroutineScope

/**
 * Saves the contact entered on the post-call summary screen, then auto cloud-syncs.
 */
suspend fun Context.savePostCallSummaryContact(
    scope: CoroutineScope,
    savedName: String,
    savedPhone: String,
    savedTag: String,
    savedNotes: String
) {
    try {
        val database = WhoCallerDatabase.getDatabase(this, scope)
        // The vetted name is used consistently for the database row, the cache and the phone book.
        val resolvedName = vettedNameFor(savedName, savedPhone)
        // The saved contact is marked as a contact with a spam count reset to zero. Notes go
        // into notes and the tag into tag.
        val newEntity = CallerEntity(
            phone = savedPhone,
            name = resolvedName,
            spamCount = 0,
            tag = savedTag,
            isContact = true,
            notes = savedNotes
        )
        database.callerDao().insertCaller(newEntity)
        // Cached under the raw phone string, so later lookups must use the same format to hit.
        FastCacheManager.putFastName(savedPhone, resolvedName)
        SystemContactManager.saveContactToSystemPhoneBook(this, resolvedName, savedPhone)
        val appCtx = applicationContext
        val prefRepo = UserPreferencesRepository(appCtx)
        LocalProfileBackupManager.triggerAutoCloudSync(appCtx, database, prefRepo)
    } catch (t: Throwable) {
        com.example.util.SafeLog.w("CallActivity", "Something in this part did not work", t)
    }
}
