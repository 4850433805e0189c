/*
 * Stores a user-edited name, tag and notes for a phone number across the caller table, the call
 * logs and the in-memory name caches. One suspend method does this in order. It derives a
 * digits-and-plus form and a last-ten-digit form of the number, drops rows and cache entries for a
 * replaced old number, and writes one caller row. It then removes duplicates left under other
 * forms, updates call-log names and tags, and refills the fast caches. Finally it starts a
 * detached IO coroutine that syncs contacts and requests UI refreshes.
 */
package com.example.data.repository

import com.example.data.dao.CallLogDao
import com.example.data.dao.CallerDao
import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.util.ContactLookupHelper
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WhoCallerRepository(
    private val callerDao: CallerDao,
    private val callLogDao: CallLogDao
) {

    /**
     * Saves or updates a contact record. If the old phone ≠ new phone, the old DB records are cleaned up first, then the caller row and call logs are updated for the new number.
     */
    suspend fun saveOrUpdateContact(phone: String, name: String, tag: String, notes: String, oldPhone: String?) {
        val cleanName = name.trim()
        val cleanPhone = phone.replace(Regex("[^\\d+]"), "")
        // Keeps the last ten characters for numbers of seven or more, e.g. "(415) 555-0123" →
        // "4155550123", "+14155550123" → "4155550123"; shorter input goes through the normalizer.
        val normalized = if (cleanPhone.length >= 7) cleanPhone.takeLast(10) else PhoneNumberNormalizer.normalize(cleanPhone)

        // Step 1: If old phone ≠ new phone — clean up old DB records and cached names
        if (!oldPhone.isNullOrBlank() && oldPhone != phone) {
            val cleanOldNumber = oldPhone.replace(Regex("[^\\d+]"), "")
            // Both the raw and the stripped old forms are deleted, since either may be the stored
            // key.
            callerDao.deleteCallerByPhone(oldPhone)
            if (cleanOldNumber.isNotBlank()) {
                callerDao.deleteCallerByPhone(cleanOldNumber)
            }
            FastCacheManager.removeFastName(oldPhone)
            if (cleanOldNumber.isNotBlank()) {
                FastCacheManager.removeFastName(cleanOldNumber)
            }
        }

        // Step 2: Update name in ALL variants of this number in the caller table
        callerDao.updateCallerNameAcrossVariants(phone, cleanPhone, normalized, cleanName)

        // Step 3: Resolve the exact caller row for response/notes
        val caller = callerDao.getCallerByPhone(phone, cleanPhone, normalized)
        val canonicalKey = ContactKeyRules.canonicalKey(phone)
        val storageKey = canonicalKey.ifEmpty { phone.trim() }
        // Reusing the found row's key makes the insert overwrite it instead of adding a second
        // row.
        val targetPhone = caller?.phone ?: storageKey

        // Step 4: Write the final caller DB row with the correct name and tag
        val baseEntity = caller ?: CallerEntity(
            phone = storageKey, name = cleanName
        )
        val updatedCaller = baseEntity.copy(
            phone = targetPhone,
            name = cleanName,
            isSpam = false,
            isContactOwned = true,
            tag = tag.ifBlank { caller?.tag ?: "" },
            notes = notes.ifBlank { caller?.notes ?: "" }
        )
        callerDao.insertCaller(updatedCaller)
        // Rows still keyed by the raw or stripped input, when that differs from the written key,
        // are removed so only one row remains.
        val exactRowsToClear = listOf(phone, cleanPhone)
            .filter { it.isNotBlank() && it != targetPhone }
            .distinct()
        exactRowsToClear.forEach { rawOrAlias ->
            callerDao.deleteCallerRowByExactPhone(rawOrAlias)
        }

        // Step 5: Update call history instantly
        callLogDao.updateCallerNameForPhone(phone, cleanPhone, normalized, cleanName)
        // A blank tag leaves existing call-log tags untouched.
        if (tag.isNotBlank()) {
            callLogDao.updateCallLogTag(phone, cleanPhone, normalized, tag)
        }

        // Step 6: Update instant cache & refresh UI cache
        FastCacheManager.putFastName(phone, cleanName)
        if (cleanPhone.isNotBlank()) FastCacheManager.putFastName(cleanPhone, cleanName)
        if (normalized.isNotBlank()) FastCacheManager.putFastName(normalized, cleanName)
        FastCacheManager.clearCanonicalNameCache()
        ContactLookupHelper.clearCache()
        // Not awaited: the method returns before this work finishes. runCatching lets the
        // dictionary save and refresh requests run even if the sync throws.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                WhoCallerApp.getInstance().contactsRepository.syncContactsRegistryAndCaller(
                    phone,
                    cleanName
                )
            }
            saveContactToDict(phone, cleanName)
            if (cleanName.isBlank()) {
                InitialSplashSync.requestRefresh()
            }
            InAppUpdateController.requestUpdateMenuRefresh()
        }
    }

}
