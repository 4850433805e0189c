/*
 * Gathers the data for a caller profile screen. It resolves a caller record from the database or
 * builds a placeholder, collects that number's comments and call logs, then hands everything to
 * OpenCallerProfileApplyStates on the main dispatcher. Comment and log lookups fall back to empty
 * lists on any exception, so one failed query still yields a profile.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class OpenCallerProfileLoader(
    private val db: WhoCallerDatabase,
    private val cleanPhone: String,
    private val phone: String,
    private val name: String,
    private val contactMap: Map<String, BusinessContactEntity>,
    private val selectedProfileCommentsDelegate: MutableState<List<PhoneCommentEntity>>,
    private val selectedProfileHistoryDelegate: MutableState<List<CallLogEntity>>,
    private val selectedProfileCallerDelegate: MutableState<CallerEntity?>
) {
    suspend fun load() {
        // Tries the normalized number first, then the raw one. If neither matches, it builds an
        // unsaved placeholder named "Contact" when name is blank, marked as a verified business
        // with its tags when contactMap holds cleanPhone.
        val caller = db.callerDao().getCallerByPhone(cleanPhone)
            ?: db.callerDao().getCallerByPhone(phone)
            ?: CallerEntity(
                phone = phone,
                name = if (name.isBlank()) "Contact" else name,
                isVerified = contactMap.containsKey(cleanPhone),
                tag = contactMap[cleanPhone]?.tags ?: ""
            )
        // A non-blank passed-in name replaces a stored name that is blank or contains "Unknown" in
        // any case. For example, a stored "unknown caller" with name "Front Desk" becomes "Front
        // Desk", while a real stored name is kept.
        val resolvedCaller = if (name.isNotBlank() && (caller.name.isBlank() || caller.name.contains("Unknown", ignoreCase = true))) {
            caller.copy(name = name)
        } else {
            caller
        }

        val comments = try {
            // Every comment is loaded and then filtered in memory by normalizing each stored phone
            // and comparing it with cleanPhone.
            db.phoneCommentDao().getAllCommentsList()
                .filter { PhoneNumberNormalizer.normalize(it.phone) == cleanPhone }
        } catch (e: Exception) {
            emptyList()
        }

        val logs = try {
            val phoneVariations = PhoneNumberNormalizer.getVariations(phone)
            // If the normalizer yields no variations, only the raw phone is queried. The range
            // from 0 to Long.MAX_VALUE returns logs of any timestamp.
            val lookups = phoneVariations.ifEmpty { listOf(phone) }
            db.callLogDao().getCallLogsForPhonesBetween(lookups, 0L, Long.MAX_VALUE)
        } catch (e: Exception) {
            emptyList()
        }

        // All three states are set together on the main dispatcher after every lookup is done.
        withContext(Dispatchers.Main) {
            OpenCallerProfileApplyStates(
                comments = comments,
                logs = logs,
                resolvedCaller = resolvedCaller,
                selectedProfileCommentsDelegate = selectedProfileCommentsDelegate,
                selectedProfileHistoryDelegate = selectedProfileHistoryDelegate,
                selectedProfileCallerDelegate = selectedProfileCallerDelegate
            ).applyStates()
        }
    }
}
