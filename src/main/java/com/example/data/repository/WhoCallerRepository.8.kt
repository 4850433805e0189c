/*
 * Wraps the caller and call-log DAOs, adding block and unblock logic that works on three forms of
 * a phone number: the raw string, a cleaned string keeping only digits and plus signs, and a
 * repository key taken from the cleaned string. Every DAO lookup and update receives all three
 * forms, so rows saved in any of these formats are matched. Blocking updates existing rows or
 * saves a new blocked caller row, then runs a name cleanup over blocked numbers. Unblocking
 * instead clears the spam mark and the call-log block flags. DAO failures are logged and never
 * rethrown.
 */
package com.example.data.repository

import com.example.data.dao.CallLogDao
import com.example.data.dao.CallerDao
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog

/**
 * Repository for call-log queries and for blocking and unblocking phone numbers.
 */
class WhoCallerRepository(
    private val callerDao: CallerDao,
    private val callLogDao: CallLogDao
) {

    suspend fun getAllCallLogsList(): List<CallLogEntity> = callLogDao.getAllCallLogsList()

    suspend fun getCallLogCountSince(sinceTimestamp: Long): Int = callLogDao.getCallLogCountSince(sinceTimestamp)

    suspend fun toggleBlockStatus(phone: String, isBlocked: Boolean) {
        try {
            // Keep every saved variant of this number in sync instead of acting on one exact string.
            val surgicalPhone = phone.replace(Regex("[^\\d+]"), "")
            // Example: "+1 (555) 123-4567" cleans to "+15551234567", which has 12 characters, so
            // the key is its last ten, "5551234567". Cleaned strings shorter than 7 characters go
            // through the normalizer instead.
            val normalizedForRepo = if (surgicalPhone.length >= 7) surgicalPhone.takeLast(10) else PhoneNumberNormalizer.normalize(surgicalPhone)

            // This runs before the lookup below, so matching variant rows are updated even when
            // the single-row lookup returns null.
            callerDao.setBlockedStatusAcrossVariants(phone, surgicalPhone, normalizedForRepo, isBlocked)

            val existing = callerDao.getCallerByPhone(phone, surgicalPhone, normalizedForRepo)
            if (existing != null) {
                // Rewrite the matching saved row directly.
                callerDao.setBlockedStatus(existing.phone, isBlocked)
            } else if (isBlocked && surgicalPhone.isNotBlank()) {
                // Save a blocked caller row when no row exists for this number yet.
                val bestName = FastCacheManager.getFastName(surgicalPhone)
                    ?: FastCacheManager.getFastName(phone)
                // A cached name is dropped if it is blank, "Unknown" or "Blocked Number", ignoring
                // case. The display format of the cleaned number is used instead.
                val finalName = bestName?.takeIf { it.isNotBlank() && !it.equals("Unknown", true) && !it.equals("Blocked Number", true) }
                    ?: PhoneNumberNormalizer.formatDisplay(surgicalPhone)

                callerDao.insertCaller(
                    CallerEntity(
                        phone = surgicalPhone,
                        name = finalName,
                        isBlocked = true,
                        labelName = "Blocked",
                        isContact = false,
                        isManuallyBlocked = true
                    )
                )
            }

            if (isBlocked) {
                // The name cleanup runs only on the block path.
                callerDao.sanitizeBlockedNumberNames()
            } else {
                // Unblocking also clears the spam mark and unblocks the matching call logs.
                unmarkSpam(phone)
                // Call-log unblocking receives all three forms, while unmarkSpam above gets only
                // the raw string.
                callLogDao.unblockCallLogs(phone, surgicalPhone, normalizedForRepo)
            }
        } catch (e: Exception) {
            // Callers get no signal that the call failed.
            SafeLog.e("WhoCallerRepo", "toggleBlockStatus failed for phone", e)
        }
    }

    suspend fun bulkBlockNumbers(phones: List<String>) {
        for (rawPhone in phones) {
            val phone = Regex("[^\\d+]").replace(rawPhone, "")
            // Inputs with no digits or plus signs, such as "()-", clean to an empty string and are
            // skipped.
            if (phone.isBlank()) continue

            try {
                // Block the saved caller row, or save a new blocked row for the number.
                val normalizedForRepo = if (phone.length >= 7) phone.takeLast(10) else PhoneNumberNormalizer.normalize(phone)
                val existingCaller = callerDao.getCallerByPhone(rawPhone, phone, normalizedForRepo)
                
                if (existingCaller != null) {
                    // Reuse the saved row when the number already exists locally instead of inserting a duplicate.
                    callerDao.setBlockedStatus(existingCaller.phone, true)
                    // The order is the reverse of toggleBlockStatus here: the found row is updated
                    // first, then every variant.
                    callerDao.setBlockedStatusAcrossVariants(rawPhone, phone, normalizedForRepo, true)
                } else {
                    val bestName = FastCacheManager.getFastName(phone)
                        ?: FastCacheManager.getFastName(rawPhone)
                    val finalName = bestName?.takeIf { it.isNotBlank() && !it.equals("Unknown", true) && !it.equals("Blocked Number", true) }
                        ?: PhoneNumberNormalizer.formatDisplay(phone)

                    callerDao.insertCaller(
                        CallerEntity(
                            phone = phone,
                            name = finalName,
                            isBlocked = true,
                            labelName = "Blocked",
                            isContact = false,
                            isManuallyBlocked = true
                        )
                    )
                }
            } catch (e: Exception) {
                // The catch sits inside the loop, so one failing number does not stop the rest.
                // The number is redacted in the log.
                SafeLog.e("WhoCallerRepo", "bulkBlockNumbers failed for ${SafeLog.redact(phone)}", e)
            }
        }

        // Run one final blocked-list cleanup.
        try {
            // The cleanup runs once after the loop rather than once per number.
            callerDao.sanitizeBlockedNumberNames()
        } catch (e: Exception) {
            SafeLog.w("WhoCallerRepository", "Something in this part did not work", e)
        }
    }

}
