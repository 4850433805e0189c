/*
 * Saves a name the user chose for a caller in local storage, then tries to share it. The local
 * writes, the phone book update and the backup sync all run before the cloud push. If the push
 * fails, the user only sees a notice.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.data.repository.WhoCallerRepository
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import com.example.util.SystemContactManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun CoroutineScope.applyChosenName(
    context: Context,
    caller: CallerEntity,
    clean: String,
    last10: String,
    trimmed: String,
    userPrefs: UserPreferencesRepository,
) {
    try {
        val db = WhoCallerDatabase.getDatabase(context, this)
        db.callerDao().updateCallerNameAcrossVariants(caller.phone, clean, last10, trimmed)
        // Falls back to the passed-in caller when no stored row matches any variant, so the upsert
        // below always has a base to copy.
        val existing = db.callerDao().getCallerByPhone(caller.phone, clean, last10) ?: caller
        val updated = existing.copy(
            phone = caller.phone,
            name = trimmed,
            isSpam = false
        )
        db.callerDao().insertCaller(updated)
        // Writes a second row under clean when it is set and differs from the stored phone, so a
        // lookup by either key finds the manual name.
        if (clean.isNotBlank() && clean != caller.phone) {
            db.callerDao().insertCaller(updated.copy(phone = clean))
        }
        db.callLogDao().updateCallerNameForPhone(caller.phone, clean, last10, trimmed)
        SystemContactManager.updateContactNameInSystemPhoneBook(context, caller.phone, trimmed)
        LocalProfileBackupManager.triggerAutoCloudSync(context, db, userPrefs)

        val repo = WhoCallerRepository(db.callerDao(), db.callLogDao(), db.spamReportDao(), db.phoneCommentDao())
        val cloudResult = repo.pushCallerNameToCloud(caller.phone, trimmed)
        // The local writes are already done by this point, so a failed push is not rolled back.
        // The notice is shown on the main thread.
        if (cloudResult.isFailure) {
            withContext(Dispatchers.Main) {
                TronConsoleNotifier.notify(
                    context,
                    "Saved on this phone. We could not reach the shared directory just now, so this name is not shared yet."
                )
            }
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Any exception skips the remaining steps and leaves the earlier writes in place. It is
        // logged and the user is shown a notice.
        SafeLog.w("CallerProfileDialog", "Something in this part did not work", e)
        withContext(Dispatchers.Main) {
            TronConsoleNotifier.notify(
                context,
                "We could not fully save this name. Please try again."
            )
        }
    }
}
