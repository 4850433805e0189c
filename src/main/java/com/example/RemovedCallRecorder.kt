/*
 * Builds a call-history row for a call that has ended and inserts it into the database. The number
 * comes from the call's handle or gateway address, or from CallManager state for outgoing calls,
 * and the call is dropped if no number is found. A stored caller found under one of several
 * spellings of the number supplies the tag and spam flag, and the name comes from caches or a
 * contact lookup. Duration, type and start time are then worked out, and the insert is skipped
 * when a matching row already sits near that time. An incoming caller no one knows is then offered
 * to the work-lead auto-save (CallLeadAutoSave).
 */
package com.example

import android.telecom.Call
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.CallerEntity
import com.example.util.CallLeadAutoSave
import com.example.util.CallLogOrdering
import com.example.util.CallerNameRules
import com.example.util.ContactLookupHelper
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog

/** Turns a call that has ended into a row in call history. */
suspend fun WhoCallerInCallService.recordRemovedCall(
    call: Call,
    wasAnswered: Boolean,
    isOutgoing: Boolean
) {
    try {
        val rawHandle = call.details?.handle ?: call.details?.gatewayInfo?.originalAddress
        var phone = rawHandle?.schemeSpecificPart ?: ""
        // Keeps only digits and plus signs, so "+1 555-0100" becomes "+15550100".
        phone = phone.replace(Regex("[^\\d+]"), "")
        if (phone.isBlank()) {
            // Only outgoing calls still flagged outgoing in CallManager fall back to remembered
            // numbers; all others become "Unknown", which the next check discards.
            phone = if (isOutgoing && CallManager.isOutgoing.value) {
                CallManager.lastCompletedCallPhone.value?.takeIf { it.isNotBlank() } ?: CallManager.activeCallerPhone.value
            } else "Unknown"
        }
        if (phone.isBlank() || phone == "Unknown") return
        val db = WhoCallerDatabase.getDatabase(applicationContext, serviceScope)
        val phoneNumberNormalized = PhoneNumberNormalizer.normalize(phone)
        val variations = PhoneNumberNormalizer.getVariations(phone)
        // Holds the raw, normalized and variant spellings, without blanks or duplicates, so each
        // is queried once in this order.
        val lookupKeys = (listOf(phone, phoneNumberNormalized) + variations).filter { it.isNotBlank() }.distinct()

        var dbCaller: CallerEntity? = null
        for (key in lookupKeys) {
            val found = db.callerDao().getCallerByPhone(key)
            // The first spelling whose row passes rowAnswersForNumber wins, and no later spelling
            // is queried.
            if (found != null && CallerNameRules.rowAnswersForNumber(found.phone, phone)) {
                dbCaller = found
                break
            }
        }

        // A tag of "Unknown" in any letter case counts as missing, so the contacts cache is tried
        // before falling back to "Unknown".
        val finalTag = dbCaller?.tag?.takeIf { it.isNotBlank() && !it.equals("Unknown", ignoreCase = true) } ?: FastCacheManager.contactsCache[phone]?.tag?.takeIf { it.isNotBlank() && !it.equals("Unknown", ignoreCase = true) } ?: "Unknown"

        val fastCachedName = FastCacheManager.getFastName(phone) ?: if (PhoneNumberNormalizer.isSameNumber(CallManager.lastCompletedCallPhone.value, phone)) CallManager.lastCompletedCallName.value else null

        var resolvedName = vettedNameFor(fastCachedName, phone)

        if (resolvedName.isBlank()) {
            val info = ContactLookupHelper.resolveCaller(applicationContext, phone)
            resolvedName = info.name
        }
        resolvedName = vettedNameFor(resolvedName, phone)

        // An answered call lasts at least 1 second, so a start 2500 ms ago gives 2 and a start
        // time of 0 gives 1; an unanswered call gets 0.
        val duration = if (wasAnswered) {
            val startTime = CallManager.callStartTime.value
            val durationMs = if (startTime > 0L) {
                System.currentTimeMillis() - startTime
            } else 0L
            (durationMs / 1000L).toInt().coerceAtLeast(1)
        } else 0

        // Outgoing is checked first, so an unanswered outgoing call is logged as OUTGOING, not
        // MISSED.
        val callType = when {
            isOutgoing -> CallType.OUTGOING
            wasAnswered -> CallType.INCOMING
            else -> CallType.MISSED
        }

        val now = System.currentTimeMillis()
        // Taking the entry out of callBeganAt also clears it for this call.
        val rememberedStart = callBeganAt.remove(call)
        // Without a remembered start, the start is now minus the duration, so a 12-second call
        // gives now − 12000.
        val estimatedStart = rememberedStart ?: (now - duration.coerceAtLeast(0) * 1_000L)

        // Look for an already logged copy of this call within five minutes either side
        val dedupePhones = CallLogOrdering.phoneSpellings(phone)
        // The window runs from 300000 ms before the estimated start to 300000 ms after now.
        val nearby = db.callLogDao().getCallLogsForPhonesBetween(
            dedupePhones,
            estimatedStart - 5 * 60 * 1000L,
            now + 5 * 60 * 1000L
        )
        val alreadyLogged = nearby.any { existing ->
            CallLogOrdering.isSameCall(
                firstPhone = existing.phone,
                firstTimestamp = existing.timestamp,
                firstDurationSeconds = existing.durationSeconds,
                firstCallType = existing.callType.name,
                secondPhone = phone,
                secondTimestamp = estimatedStart,
                secondDurationSeconds = duration,
                secondCallType = callType.name
            )
        }
        if (alreadyLogged) return

        val activeSim = CallManager.activeSimSlot.value
        val calllog = CallLogEntity(
            phone = phone,
            callerName = resolvedName,
            callType = callType,
            timestamp = estimatedStart,
            durationSeconds = duration,
            isSpam = dbCaller?.isSpam ?: false,
            tag = finalTag,
            simSlot = activeSim
        )
        db.callLogDao().insertCallLog(calllog)
        if (!isOutgoing) CallLeadAutoSave.fileUnknownCaller(applicationContext, phone, resolvedName)
    } catch (e: Exception) {
        // Failures are logged and not rethrown, so the caller never sees an exception from
        // recording.
        SafeLog.w("WhoCallerInCallService", "Something in this part did not work", e)
    }
}
