/*
 * Keeps one shared copy of a parent's sent family alarms for a circle, fetched through
 * ParentalSyncService and published in a StateFlow for screens to collect. refreshSentAlarms
 * returns the cached list when the same circle and parent were answered within fifteen seconds.
 * Otherwise it marks the state as refreshing, reads from the server and replaces the whole state.
 * answeredAt sits beside the flow and is stamped after each publish, so it is what drives the
 * reuse check.
 */
package com.example.ui

import com.example.data.api.ParentalSyncService
import com.example.data.api.getFamilyAlarms
import com.example.util.SafeLog
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/// The last sent-alarms answer the server gave for a family circle and parent, shared by every screen that
/// shows it. A recent answer to the same question is reused instead of asking the server again.
object FamilyAlarmFeed {
    /// How long an answer from the server is treated as current enough to reuse instead of asking again.
    private const val REUSE_ANSWER_MS = 15_000L

    data class SentAlarms(
        val groupCode: String = "",
        val parentPhone: String = "",
        val alarms: List<ParentalSyncService.FamilyAlarmRecord> = emptyList(),
        val isRefreshing: Boolean = false,
        /// True when the last refresh did not get a good answer from the server -- distinct from
        /// `alarms.isEmpty()`, which is equally true for a parent who has never sent anything.
        val couldNotReachCircle: Boolean = false,
        /// True once any refresh has finished, success or not.
        val hasAnswered: Boolean = false
    )

    private val _sent = MutableStateFlow(SentAlarms())
    val sent: StateFlow<SentAlarms> = _sent.asStateFlow()

    /// When [sent] last got an answer, or zero when it never has.
    private val answeredAt = AtomicLong(0)

    /// Read the sent-alarms feed for this parent and publish the answer in [sent].
    ///
    /// Returns the list too; a failed read gives an empty list and sets [SentAlarms.couldNotReachCircle].
    suspend fun refreshSentAlarms(
        groupCode: String,
        parentPhone: String
    ): List<ParentalSyncService.FamilyAlarmRecord> {
        val current = _sent.value
        // Reuse a recent answer to the same question.
        val sameQuestion = current.groupCode.equals(groupCode, ignoreCase = true) &&
                current.parentPhone == parentPhone
        val now = System.currentTimeMillis()
        /**
         * For example, if the last answer came at 100000 ms and the same pair is asked again at
         * 110000 ms, then 10000 < 15000 and the cached list is returned; at 116000 ms the server
         * is read again.
         */
        if (sameQuestion && current.hasAnswered &&
            now - answeredAt.get() < REUSE_ANSWER_MS
        ) {
            return current.alarms
        }
        /**
         * copy keeps the previous alarms and flags while isRefreshing is true, so a screen can
         * keep showing the old list until the new answer arrives; when the question has changed,
         * those are the previous question's alarms and hasAnswered is cleared.
         */
        _sent.value = current.copy(
            groupCode = groupCode,
            parentPhone = parentPhone,
            isRefreshing = true,
            hasAnswered = current.hasAnswered && sameQuestion
        )
        val result = try {
            ParentalSyncService.getFamilyAlarms(groupCode, parentPhone, "SENT")
        } catch (e: Exception) {
            SafeLog.w("FamilyAlarmFeed", "The family alarms could not be read: ${e.message}")
            null
        }
        val list = result?.getOrNull() ?: emptyList()
        _sent.value = SentAlarms(
            groupCode = groupCode,
            parentPhone = parentPhone,
            alarms = list,
            isRefreshing = false,
            couldNotReachCircle = result == null || result.isFailure,
            hasAnswered = true
        )
        answeredAt.set(System.currentTimeMillis())
        return list
    }
}
