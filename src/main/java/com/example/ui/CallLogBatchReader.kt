/*
 * Turns each page of device call-log rows into CallLogEntity records and inserts them through the
 * view model's repository. The Ref holders (newest date, first-batch flag, running count) and the
 * slot cache outlive a single call, so one instance keeps state across every page it is invoked
 * with. The first five entries are inserted early, and whatever remains of each page is inserted
 * when that page ends.
 */
package com.example.ui

import android.content.Context
import com.example.data.model.CallLogEntity
import com.example.util.CallLogLoadingPlan
import com.example.util.PhoneNumberNormalizer
import com.example.util.SimManagerHelper
import kotlin.jvm.internal.Ref

private class CallLogBatchReader(
    private val newestCallDate: Ref.ObjectRef<Long?>,
    private val simSlots: HashMap<String, Int>,
    private val contactsMap: Map<String, String>,
    private val batch: MutableList<CallLogEntity>,
    private val firstBatchInserted: Ref.BooleanRef,
    private val viewModel: WhoCallerViewModel,
    private val count: Ref.IntRef,
    private val context: Context,
) {
    suspend operator fun invoke(page: List<WhoCallerViewModel.DeviceCallRow>) {
        // The newest date is set only once, from the first row of the first non-empty page; an
        // empty page leaves it null so the next page tries again.
        var newestThisPass: Long? = newestCallDate.element
        if (newestThisPass == null) {
            newestThisPass = page.firstOrNull()?.date
            newestCallDate.element = newestThisPass
        }

        var pageCount = 0
        page.forEach { candidate ->
            val phone = CallLogLoadingPlan.deviceCallPhone(candidate.number)
            val blank = phone.isBlank()
            val fallbackName = PhoneNumberNormalizer.cleanCallerName(candidate.cachedName).ifBlank { null }
            val type = CallLogLoadingPlan.callTypeFor(candidate.type)
            // Joining the three identifiers with '|' means each distinct combination, for example
            // "acc|1|2", asks SimManagerHelper only once and later rows reuse the cached slot.
            val slotKey = "${candidate.phoneAccountId}|${candidate.subscriptionId}|${candidate.simId}"
            val resolvedSlot = simSlots.getOrPut(slotKey) {
                SimManagerHelper.resolveSimSlot(
                    context,
                    candidate.phoneAccountId,
                    candidate.subscriptionId,
                    candidate.simId
                )
            }
            // Contact name first, then a usable cached name, then the formatted number
            val name = contactsMap[phone]
                ?: (if (phone.length >= 7) contactsMap[phone.takeLast(10)] else null)
                ?: fallbackName?.takeIf {
                    // Name order is contact match, then a match on the last ten characters for
                    // numbers of seven or more characters, then the cached name unless it is a
                    // placeholder such as "Unknown" or starts with "Verified User".
                    it.isNotBlank() &&
                        !it.equals("Unknown", ignoreCase = true) &&
                        !it.equals("Unknown Caller", ignoreCase = true) &&
                        !it.equals("Unknown Number", ignoreCase = true) &&
                        !it.equals("Private Number", ignoreCase = true) &&
                        !it.startsWith("Verified User", ignoreCase = true) &&
                        !it.equals("Verified User", ignoreCase = true) &&
                        !it.equals("Verified Caller", ignoreCase = true)
                }
                ?: if (blank) {
                    "Private Number"
                } else {
                    // A blank number becomes "Private Number"; otherwise the formatted number is
                    // used, or "Unknown Caller" if formatting gives a blank string.
                    PhoneNumberNormalizer.formatDisplay(phone).ifBlank { "Unknown Caller" }
                }
            batch.add(
                CallLogEntity(
                    phoneNumber = phone,
                    callerName = name,
                    callType = type,
                    timestamp = candidate.date,
                    durationSeconds = candidate.duration,
                    isRead = false,
                    notes = "",
                    simSlot = resolvedSlot
                )
            )
            pageCount += 1

            // The early insert happens once across all pages, when five entries first accumulate;
            // a copy is passed because the list is cleared right after.
            if (batch.size >= 5 && !firstBatchInserted.element) {
                viewModel.repository.insertCallLogs(batch.toList())
                batch.clear()
                firstBatchInserted.element = true
            }
        }

        // Leftover entries are inserted at page end, so the batch is empty between calls.
        if (batch.isNotEmpty()) {
            viewModel.repository.insertCallLogs(batch)
            batch.clear()
        }

        // Entries inserted early are counted here too.
        count.element += pageCount
    }
}
