/*
 * Saves a name the user picks for a phone number, first on this phone and then in the shared
 * caller directory. suggestName writes the name to the override table, to the caller rows and call
 * log rows for every form of the number, and to the fast name cache. It then starts
 * pushCallerNameToCloud on a scope shared by all instances. That method makes callers saving the
 * same name for the same person wait on one write.
 */
package com.example.data.repository

import com.example.data.api.CallerNameOverrides
import com.example.data.api.HostingerSyncService
import com.example.data.dao.CallLogDao
import com.example.data.dao.CallerDao
import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.util.ByteBoundedLruCache
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WhoCallerRepository(
    private val callerDao: CallerDao,
    private val callLogDao: CallLogDao
) {

    /**
     * Stores a name for a caller on this phone, then sends it to the shared
     * caller directory in the background.
     */
    suspend fun suggestName(phone: String, name: String) {
        // Digits-only and short forms of the number, used to match its stored variants.
        val digits = Regex("[^\\d+]").replace(phone, "")
        // Example: "+1 (555) 123-4567" gives digits "+15551234567", and the shortKey is its last
        // ten characters, "5551234567".
        val shortKey = if (digits.length >= 7) digits.takeLast(10) else PhoneNumberNormalizer.normalize(digits)
        val cleaned = name.trim()
        // A blank name returns before anything is written.
        if (cleaned.isBlank()) return
        // The canonical key of the number, or the trimmed number when it has none.
        val canonicalKey = ContactKeyRules.canonicalKey(phone)
        val personKey = if (canonicalKey.isNotEmpty()) canonicalKey else phone.trim()
        if (personKey.isBlank()) return
        CallerNameOverrides.record(phone, cleaned)
        callerDao.updateCallerNameAcrossVariants(phone, digits, shortKey, cleaned)
        // A caller row that matches any form of the number gets the new name. Otherwise a row
        // keyed by personKey is inserted, with both flags false.
        callerDao.getCallerByPhone(phone, digits, shortKey)?.let {
            callerDao.updateCaller(it.copy(name = cleaned))
        } ?: callerDao.insertCaller(
            com.example.data.model.CallerEntity(
                personKey,
                cleaned,
                isBlocked = false,
                isSpam = false
            )
        )
        callLogDao.updateCallerNameForPhone(phone, digits, shortKey, cleaned)
        FastCacheManager.putFastName(phone, cleaned)
        // The name is cached under each form of the number, so a lookup by any form finds it.
        FastCacheManager.putFastName(digits, cleaned)
        if (shortKey.isNotBlank()) {
            FastCacheManager.putFastName(shortKey, cleaned)
        }
        // suggestName does not wait for the cloud write. A failed write is only logged, and the
        // name stays on this phone.
        cloudWriteScope.launch {
            if (pushCallerNameToCloud(phone, cleaned).isFailure) {
                SafeLog.w("WhoCallerRepository", "The name did not reach the shared directory yet; it stays on this phone.")
            }
        }
    }

    /**
     * Pushes a manual caller name to the shared caller directory. Callers saving the
     * same name for the same person share one write that is still on its way.
     */
    suspend fun pushCallerNameToCloud(phone: String, name: String): Result<Unit> {
        val cleaned = name.trim()
        if (cleaned.isBlank()) return Result.failure(IllegalArgumentException("The name was empty"))

        // Key the in-flight write by the person key of the number.
        val personKey = CallerNameOverrides.personKeyFor(phone)
            .takeIf { it.isNotEmpty() } ?: return Result.failure(IllegalArgumentException("The number is not a number"))

        // A pending write is reused only when its name matches, ignoring case. A different name
        // starts a new write and replaces the map entry. The earlier write keeps running.
        val pending = synchronized(pendingCloudWrites) {
            pendingCloudWrites[personKey]
                ?.takeIf { it.name.equals(cleaned, ignoreCase = true) }
                ?: PendingCloudWrite(
                    name = cleaned,
                    outcome = cloudWriteScope.async {
                        writeNameToCloud(phone, cleaned)
                    }
                ).also { pendingCloudWrites[personKey] = it }
        }

        return try {
            pending.outcome.await()
        } finally {
            synchronized(pendingCloudWrites) {
                // The identity check keeps an older write that finishes late from removing a newer
                // write that replaced it.
                if (pendingCloudWrites[personKey] === pending) pendingCloudWrites.remove(personKey)
            }
        }
    }

    private suspend fun writeNameToCloud(phone: String, name: String): Result<Unit> {
        val outcome = com.example.data.api.HostingerSyncService.suggestCallerName(phone, name)
        // confirmWithCloud runs only after a successful write. The result of suggestCallerName is
        // returned either way.
        return outcome.also { if (it.isSuccess) confirmWithCloud(phone, name) }
    }

    companion object {
        /**
         * With SupervisorJob, one failed write does not cancel the other writes in this scope.
         */
        private val cloudWriteScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // Cloud writes still on their way, keyed by person key.
        private val pendingCloudWrites = ByteBoundedLruCache<String, PendingCloudWrite>()
    }

}
