/*
 * Wraps the caller and call-log DAOs in suspend and Flow methods for ordering favorites, tagging
 * numbers and counting device call-log rows. Tagging runs in order: clean the phone, look it up
 * under several spellings, insert or update the caller, then update call-log rows, the cache and
 * the remote copy. Any exception stops the steps after it. Tag and order failures are logged, not
 * thrown. Call-log counting runs on the IO dispatcher and stores its latest outcome in a state
 * flow.
 */
package com.example.data.repository

import android.content.Context
import android.provider.CallLog
import com.example.data.dao.CallLogDao
import com.example.data.dao.CallerDao
import com.example.data.model.CallerEntity
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class WhoCallerRepository(
    private val callerDao: CallerDao,
    internal val callLogDao: CallLogDao
) {
    /**
     * Starts as an outcome with zero reads, no cursor opened and no denial, until
     * recordImportOutcome replaces it.
     */
    private val _lastImportOutcome = MutableStateFlow(
        CallLogImportOutcome(callsRead = 0, cursorOpened = false, permissionDenied = false)
    )

    /**
     * Bulk update favorite order indices to the given phone numbers based on their position in the list.
     */
    suspend fun updateFavoriteOrder(orderedPhones: List<String>) {
        try {
            // The list position becomes the order index, so ["a","b"] stores 0 for "a" and 1 for
            // "b". An exception partway through leaves the earlier indices written.
            orderedPhones.forEachIndexed { index, phone ->
                callerDao.setFavoriteOrder(phone, index)
            }
        } catch (e: Exception) {
            SafeLog.e("WhoCallerRepo", "updateFavoriteOrder failed", e)
        }
    }

    /**
     * Tag a contact/caller with the given category.
     */
    suspend fun updateCallerTag(phone: String, tag: String, callerName: String = "") {
        try {
            // Keeps only digits and plus signs, so "(555) 123-4567" becomes "5551234567". A number
            // with none of these returns early.
            val cleanPhone = phone.replace(Regex("[^\\d+]"), "")
            if (cleanPhone.isBlank()) return

            val normalizedPhone = com.example.util.PhoneNumberNormalizer.normalize(cleanPhone)
            val variations = com.example.util.PhoneNumberNormalizer.getVariations(phone)
            // Blank and duplicate spellings are dropped before the lookup.
            val allSpellings = (listOf(phone, cleanPhone, normalizedPhone) + variations)
                .filter { it.isNotBlank() }
                .distinct()

            var existing: CallerEntity? = null
            // Stops at the first spelling that finds a stored caller.
            for (spelling in distinctCallerSpellings(allSpellings)) {
                existing = callerDao.getCallerByPhone(spelling)
                if (existing != null) break
            }

            val cleanedTag = com.example.util.TagColorHelper.cleanTag(tag)

            if (existing == null) {
                // Fall back to the cached name when no usable caller name was given
                val resolvedName = if (callerName.isNotBlank() && !callerName.contains("Unknown", ignoreCase = true)) {
                    callerName
                } else {
                    com.example.util.FastCacheManager.getFastName(cleanPhone) ?: ""
                }

                // New rows are keyed by the cleaned number, not the normalized one.
                callerDao.insertCaller(CallerEntity(phoneNumber = cleanPhone, customName = resolvedName, tag = cleanedTag, hasTag = true))
            } else {
                // Update the tag for every stored spelling of the number
                callerDao.updateCallerTag(cleanPhone, cleanPhone, normalizedPhone, cleanedTag)
                // Writes the found row back with the new tag and keeps its own phone key and other
                // fields.
                callerDao.updateCaller(existing.copy(tag = cleanedTag, hasTag = true))
            }

            // Update the tag on matching call log records
            callLogDao.updateCallLogTag(cleanPhone, cleanPhone, normalizedPhone, cleanedTag)

            // Update FastCacheManager
            com.example.util.FastCacheManager.updateCallerTag(cleanPhone, cleanedTag)

            // Sync to cloud DB
            try {
                // Has its own try block, so a remote failure is only logged and the local changes
                // already made stay in place.
                com.example.data.api.HostingerSyncService.updateCallerTagToCloud(cleanPhone, cleanedTag)
            } catch (e: Exception) {
                SafeLog.w("WhoCallerRepository", "Something in this part did not work", e)
            }
        } catch (e: Exception) {
            SafeLog.e("WhoCallerRepo", "updateCallerTag failed", e)
        }
    }

    fun getContactsByTag(tag: String): Flow<List<CallerEntity>> {
        return callerDao.getContactsByTag(tag)
    }

    suspend fun importSystemCallLogs(context: Context): Int {
        // Returns only the row count and drops the other outcome flags.
        return importSystemCallLogsWithOutcome(context).callsRead
    }

    suspend fun importSystemCallLogsWithOutcome(context: Context): CallLogImportOutcome =
        withContext(Dispatchers.IO) {
            val outcome = try {
                // Counts the rows of a full call-log query. A null cursor gives a not-opened
                // outcome, and use closes the cursor.
                context.contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)
                    ?.use { cursor ->
                        CallLogImportOutcome(callsRead = cursor.count, cursorOpened = true, permissionDenied = false)
                    }
                    ?: CallLogImportOutcome(callsRead = 0, cursorOpened = false, permissionDenied = false)
            } catch (e: SecurityException) {
                // A missing call-log permission arrives as SecurityException and is recorded as
                // denied rather than thrown.
                CallLogImportOutcome(callsRead = 0, cursorOpened = false, permissionDenied = true)
            }
            recordImportOutcome(outcome)
        }

    /**
     * Returns its argument so the import can record and return the outcome in one expression.
     */
    internal fun recordImportOutcome(outcome: CallLogImportOutcome): CallLogImportOutcome {
        _lastImportOutcome.value = outcome
        return outcome
    }
}
