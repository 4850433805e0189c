/*
 * Merges phonebook contacts into the caller table and reads call history through the caller and
 * call-log DAOs. An upsert runs in a fixed order: read the existing callers, merge, delete
 * duplicate keys, refresh the memory cache, insert, propagate tags and notes, then rewrite caller
 * names in matching call logs. The read of existing callers, the tag and note propagation and the
 * call-log rewrite each catch and log their own failures. Errors from deletes and inserts reach
 * the caller. Full history is fetched in pages of 1000 rows and merged.
 */
package com.example.data.repository

import com.example.data.dao.CallLogDao
import com.example.data.dao.CallerDao
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.data.model.ContactBookMerge
import com.example.util.CallLogLoadingPlan
import com.example.util.CallLogOrdering
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WhoCallerRepository(
    private val callerDao: CallerDao,
    private val callLogDao: CallLogDao
) {
    /**
     * Upserts contacts read from the phonebook, removes duplicate keys,
     * and synchronizes contact names into the matching call logs.
     */
    suspend fun upsertContactsFromPhonebook(contacts: List<CallerEntity>) {
        // An empty list returns before any DAO or cache call.
        if (contacts.isEmpty()) return

        val existing = try {
            callerDao.getAllCallersList()
        } catch (_: Exception) {
            // A failed read falls through with no existing rows.
            emptyList()
        }
        val result = ContactBookMerge.merge(existing, contacts)
        if (result.rejectedCount > 0) {
            // Contacts whose phone is not a number are not filed; log how many.
            SafeLog.w(
                "WhoCallerRepository",
                "Phonebook read held ${result.rejectedCount} contact(s) " +
                    "that are not a number; they were not filed",
            )
        }
        val cleanContacts = result.rowsToWrite
        // This return comes before the deletes, so when nothing is left to write, duplicate keys
        // are neither deleted nor removed from the cache.
        if (cleanContacts.isEmpty()) return

        // Each duplicate key is removed from the table and the cache before the merged rows are
        // cached and inserted.
        result.duplicateKeysToRemove.forEach { reference ->
            callerDao.deleteCallerRowByExactPhone(reference)
            FastCacheManager.removeContact(reference)
        }

        // Save internal memory cache
        FastCacheManager.updateContacts(cleanContacts)

        // Insert in chunks of 500
        cleanContacts.chunked(500).forEach { chunk ->
            callerDao.insertCallers(chunk)
        }

        // Restore and propagate tags/notes across normalized mappings
        try {
            // Both calls share one try, so if tag propagation fails, note propagation is skipped
            // for this run.
            callerDao.restoreAndPropagateTagsAcrossNormalizedMappings()
            callerDao.restoreAndPropagateNotesAcrossNormalizedMappings()
        } catch (e: Exception) { SafeLog.w("WhoCallerRepository", "Something in this part did not work", e) }

        // Update contact names in the call logs whose number matches an updated contact
        try {
            val existingCallLogs = callLogDao.getAllCallLogsList()
            if (existingCallLogs.isNotEmpty()) {
                // Build a phone -> contact name map (covering exact, cleaned, normalized and last-digit formats)
                val phoneToContactName = mutableMapOf<String, String>()
                for (c in cleanContacts) {
                    // Blank names and "Unknown" in any letter case get no key, so they never
                    // overwrite a call-log name.
                    if (c.name.isNotBlank() && !c.name.equals("Unknown", ignoreCase = true)) {
                        // Only digits and plus signs are kept: "+1 (555) 123-4567" becomes
                        // "+15551234567", whose last ten are "5551234567".
                        val clean = c.phone.replace(Regex("[^\\d+]"), "")
                        val norm = PhoneNumberNormalizer.normalize(c.phone)
                        // When fewer than 7 characters are left after cleaning, the normalized
                        // form stands in for the last-ten key.
                        val last10 = if (clean.length >= 7) clean.takeLast(10) else norm
                        
                        // Contacts sharing any key overwrite earlier entries, so the last contact
                        // in the list wins.
                        phoneToContactName[c.phone] = c.name
                        if (clean.isNotBlank()) phoneToContactName[clean] = c.name
                        if (norm.isNotBlank()) phoneToContactName[norm] = c.name
                        if (last10.isNotBlank()) phoneToContactName[last10] = c.name
                    }
                }

                // Only update call logs whose callerName differs from the resolved contact name
                val callLogsToUpdate = existingCallLogs.filter { c ->
                    val clean = c.phone.replace(Regex("[^\\d+]"), "")
                    // Unlike the contact side, the short-number case normalizes the cleaned string
                    // rather than the raw phone.
                    val last10 = if (clean.length >= 7) clean.takeLast(10) else PhoneNumberNormalizer.normalize(clean)
                    
                    // Lookup tries the exact, cleaned and last-ten keys in that order. A
                    // normalized contact key only matches when it equals one of these.
                    val resolvedName = phoneToContactName[c.phone] 
                        ?: phoneToContactName[clean]
                        ?: phoneToContactName[last10]
                    // Logs that already carry the resolved name are dropped, so a second run with
                    // the same contacts issues no updates.
                    resolvedName != null && resolvedName != c.callerName
                }

                // Perform one update per phone number
                callLogsToUpdate
                    .distinctBy { it.phone }
                    .forEach { c ->
                        val clean = c.phone.replace(Regex("[^\\d+]"), "")
                        val last10 = if (clean.length >= 7) clean.takeLast(10) else PhoneNumberNormalizer.normalize(clean)

                        val updatedName = phoneToContactName[c.phone] 
                            ?: phoneToContactName[clean]
                            ?: phoneToContactName[last10]

                        if (!updatedName.isNullOrBlank()) {
                            // The update runs once for each distinct raw phone and gets all three
                            // forms, so the DAO can match logs stored in another format.
                            callLogDao.updateCallerNameForPhone(
                                c.phone,
                                clean,
                                last10,
                                updatedName
                            )
                        }
                    }
            }
        } catch (e: Exception) {
            // Only the message is logged. Contacts already inserted stay in place.
            SafeLog.w("WhoCallerRepository", "Selective call log name update encountered error: ${e.message}")
        }
    }

    // Call Logs read operations
    suspend fun getRecentCallLogs(limit: Int): List<CallLogEntity> {
        // Passes the limit straight to the DAO.
        return callLogDao.getRecentCallLogs(limit)
    }

    /**
     * Loads the complete call history page by page on the IO dispatcher,
     * stopping at the first empty page, and merges the pages by recency
     * and call identity.
     */
    suspend fun loadCompleteCallHistory(): List<CallLogEntity> =
        withContext(Dispatchers.IO) {
            // The count is read first, and the page offsets are planned from it.
            val totalCount = callLogDao.getCallLogCount()
            if (totalCount <= 0) return@withContext emptyList()
            val pages = ArrayList<List<CallLogEntity>>()
            for (offset in CallLogLoadingPlan.pageOffsets(totalCount)) {
                val page = callLogDao.getCallLogsPage(
                    limit = 1000,
                    offset = offset,
                )
                // If the table shrinks after the count was read, loading stops at the first empty
                // page and skips the remaining offsets.
                if (page.isEmpty()) break
                pages.add(page)
            }
            // The recency key pairs timestamp with record id, so calls with equal timestamps still
            // have an order. Identity uses phone, timestamp and call-type name but not the id.
            CallLogLoadingPlan.mergePages(
                pages = pages,
                recencyKey = {
                    CallLogOrdering.key(timestamp = it.timestamp, recordId = it.id)
                },
                identity = {
                    CallLogOrdering.callIdentity(
                        phone = it.phone,
                        timestamp = it.timestamp,
                        callType = it.callType.name,
                    )
                },
            )
        }

}
