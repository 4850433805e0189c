/*
 * Records and withdraws spam verdicts on phone numbers across the local caller, call-log and
 * spam-report tables, then mirrors each change to the cloud sync service. Both operations build
 * several key forms of the number (digits and plus only, the normalizer's output, and for
 * unmarking the last ten digits) because rows may be stored under any of them. Local writes always
 * finish before the cloud call.
 */
package com.example.data.repository

import com.example.data.api.HostingerSyncService
import com.example.data.dao.CallLogDao
import com.example.data.dao.CallerDao
import com.example.data.dao.SpamReportDao
import com.example.data.model.CallerEntity
import com.example.data.model.SpamReportEntity
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog

class WhoCallerRepository(
    private val callerDao: CallerDao,
    private val callLogDao: CallLogDao,
    private val spamReportDao: SpamReportDao
) {
    companion object {
        private const val TAG = "WhoCallerRepo"
    }

    /** Report a number as spam — saves locally + pushes to Hostinger cloud. */
    suspend fun reportSpam(phone: String, callerName: String?, category: String?, comment: String?, reporterName: String?) {
        // Keeps only digits and '+', so "+91 98765-43210" becomes "+919876543210".
        val normalizedPhone = phone.replace(Regex("[^\\d+]"), "")
        val localNorm = PhoneNumberNormalizer.normalize(phone)
        // New rows use the normalizer's form, falling back to the stripped form when normalization
        // yields a blank string.
        val storedPhone = if (localNorm.isNotBlank()) localNorm else normalizedPhone

        spamReportDao.insertReport(
            SpamReportEntity(
                phone = storedPhone,
                name = callerName,
                category = category,
                description = comment,
                reporterName = reporterName
            )
        )

        val existingCaller = callerDao.getCallerByPhone(phone, normalizedPhone)
        if (existingCaller != null) {
            // Updates by the row's own stored phone, which may differ from both lookup forms.
            callerDao.reportSpam(existingCaller.phone, category)
        } else {
            callerDao.insertCaller(
                CallerEntity(
                    phone = storedPhone,
                    name = callerName ?: "Unknown Spammer",
                    isSpam = true,
                    spamCategory = category,
                    spamReportCount = 1,
                    source = "Community Spam"
                )
            )
        }

        // The call log is marked by the raw input, not by a derived form.
        callLogDao.markSpam(phone, category)

        // Push the report to the cloud
        HostingerSyncService.pushSpamReportToCloud(phone, callerName, category, comment, reporterName)
    }

    /** Unmark a number from spam — clears local flag + cache, then cloud. */
    suspend fun unmarkSpam(phone: String) {
        val normalized = phone.replace(Regex("[^\\d+]"), "")
        // A ten-digit tail such as "9876543210" matches rows saved without a country prefix;
        // shorter input is kept whole.
        val last10 = normalized.takeLast(10)
        val localNorm = PhoneNumberNormalizer.normalize(phone)
        val primary = if (localNorm.isNotBlank()) localNorm else normalized

        callerDao.unmarkSpam(phone, normalized, last10)
        callerDao.clearSpamTag(phone, normalized, last10)
        callLogDao.unmarkSpam(phone, normalized, last10)
        callLogDao.unblockCallLogs(phone, normalized, last10)
        callLogDao.clearSpamTagOnCallLogs(phone, normalized, last10)

        spamReportDao.deleteReportsForPhone(phone)
        // Extra deletes run only for non-blank forms that differ from those already deleted.
        if (normalized.isNotBlank() && normalized != phone) {
            spamReportDao.deleteReportsForPhone(normalized)
        }
        if (last10.isNotBlank() && last10 != phone && last10 != normalized) {
            spamReportDao.deleteReportsForPhone(last10)
        }

        FastCacheManager.removeSpam(phone)
        FastCacheManager.removeSpam(normalized)
        FastCacheManager.removeSpam(primary)
        if (last10.isNotBlank()) {
            FastCacheManager.removeSpam(last10)
            FastCacheManager.removeSpam("+91$last10")
        }

        // A cloud failure is only logged, and the local unmarking already done stays in place.
        try {
            HostingerSyncService.unmarkSpamInCloud(phone)
        } catch (e: Exception) {
            SafeLog.w(TAG, "unmarkSpam cloud sync failed: ${e.message}")
        }
    }

}
