/*
 * Saves a caller as a contact in the local database, the fast name cache and the system phone
 * book, then starts an automatic backup sync. All steps run in order inside one try, so a failure
 * at any step skips the remaining ones and is only logged.
 */
package com.example

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.FastCacheManager
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import com.example.util.SystemContactManager
import kotlinx.coroutines.CoroutineScope

class CallerContactSaver(
    private val activity: CallActivity,
    private val targetName: String,
    private val targetPhone: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val db = WhoCallerDatabase.getDatabase(activity, scope)
            val cleanName = vettedNameFor(targetName, targetPhone)
            // A blank vetted name falls back to "Contact", so the database row, cache and phone
            // book all receive "Contact" rather than an empty name.
            val actualSaveName = if (cleanName.isBlank()) "Contact" else cleanName
            
            // The row is flagged as a saved contact.
            val dto = CallerEntity(
                phone = targetPhone,
                name = actualSaveName,
                isContact = true
            )
            db.callerDao().insertCaller(dto)
            FastCacheManager.putFastName(targetPhone, actualSaveName)
            
            // Passing dto.name keeps the phone book entry identical to the stored row, including
            // the fallback.
            SystemContactManager.saveContactToSystemPhoneBook(
                activity,
                dto.name,
                targetPhone
            )
            
            val prefsRepo = UserPreferencesRepository(activity.applicationContext)
            LocalProfileBackupManager.triggerAutoCloudSync(
                activity.applicationContext,
                db,
                prefsRepo
            )
        } catch (e: Exception) {
            // The exception is not rethrown, so the caller cannot tell whether the save, the phone
            // book write or the sync failed.
            SafeLog.w("CallActivity", "Something in this part did not work", e)
        }
    }
}
