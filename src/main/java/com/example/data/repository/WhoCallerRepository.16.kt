/*
 * Keeps local caller, spam-report and comment storage in step with a cloud service, and declares
 * the value types used for call-log import and pending cloud writes. The sync reads every stored
 * caller, passes their non-blank phones on, then gathers own comments and a spam-report snapshot
 * and hands all three lists to one bulk call.
 */
package com.example.data.repository

import com.example.data.api.HostingerSyncService
import com.example.data.local.CallerDao
import com.example.data.local.PhoneCommentDao
import com.example.data.local.SpamReportDao
import com.example.data.model.CallType
import com.example.data.model.CallerEntity
import com.example.util.CallLogLoadingPlan
import com.example.util.ReviewIdentity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.first

class WhoCallerRepository(
    private val callerDao: CallerDao,
    private val spamReportDao: SpamReportDao,
    private val phoneCommentDao: PhoneCommentDao,
) {

    /** Refreshes cloud ratings for all known numbers, then uploads callers, own reviews and spam reports in bulk. */
    suspend fun syncAllWithHostingerCloud() {
        val callers = callerDao.getAllCallersList()
        // Blank phones are dropped but duplicates are kept, so the same number can be passed
        // twice.
        val phones = callers.map { it.phone }.filter { it.isNotBlank() }
        syncCloudRatingsAndReviews(phones)

        val ownComments = phoneCommentDao.getOwnCommentsList()
            .filter { ReviewIdentity.isOwnReview(it.id, it.authorName) }
        // first() suspends for the flow's first emission and uses it as a single snapshot.
        val allReports = spamReportDao.getAllSpamReports().first()
        HostingerSyncService.syncBulkData(callers, ownComments, allReports)
    }

    /**
     * row can be replaced later, while rowExists stays as set at construction.
     */
    private class CloudPersonRow(
        var row: CallerEntity?,
        val rowExists: Boolean,
    )

    data class CallLogImportOutcome(
        val callsRead: Int,
        val outcome: CallLogLoadingPlan.HistoryReadOutcome,
    ) {
        /**
         * Recomputed from outcome on every read; nothing is cached.
         */
        val message: String
            get() = CallLogLoadingPlan.messageFor(outcome)
    }

    /** One call as read from the device call log. */
    internal data class DeviceCall(
        val date: Long,
        val id: Long,
        val phone: String,
        val callerName: String,
        val callType: CallType,
        val durationSeconds: Int,
        val phoneAccountId: String?,
        val subscriptionId: String?,
        val simId: String?,
    )

    internal data class DeviceHistoryMark(
        val newestDate: Long,
        val callsKnown: Int,
    )

    companion object

    private data class PendingCloudWrite(
        val name: String,
        val outcome: Deferred<kotlin.Result<Unit>>,
    )
}
