/*
 * Decides whether to allow or block each incoming call. It pulls a phone number from the call
 * details, lets verified helplines through at once, and hands every other call to a background
 * coroutine. That coroutine looks up the caller, primes the name caches, checks a fixed chain of
 * block rules, logs blocked attempts and answers on the main thread. `serviceScope` is shared by
 * every screening and is cancelled in `onDestroy`. When the lookup times out or throws, the call
 * is allowed.
 */
package com.example

import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.ContactKeyRules
import com.example.data.repository.UserPreferencesRepository
import com.example.data.repository.WhoCallerRepository
import com.example.util.AccountHolderIdentity
import com.example.util.CallerNameRules
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import com.example.util.VerifiedHelplineRules
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class WhoCallerCallScreeningService : CallScreeningService() {

    /**
     * `SupervisorJob` means one failed screening coroutine does not cancel the scope for later
     * calls. `Dispatchers.IO` suits the database and preference reads made in each lookup.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onScreenCall(callDetails: Call.Details) {
        AccountHolderIdentity.refresh(applicationContext)
        // Get caller phone number from details
        val incomingUri = callDetails.handle ?: callDetails.gatewayInfo?.originalAddress
        // For a `tel:` handle such as `tel:+15550100`, the scheme-specific part is `+15550100`.
        // With no handle or gateway address, the value is empty and the fallbacks below are tried.
        var rawPhone = incomingUri?.schemeSpecificPart ?: ""
        
        // Fallback: if no phone number was found, check if the caller name is actually a phone number
        if (rawPhone.isBlank()) {
            val rawName = callDetails.callerDisplayName ?: ""
            // Only a name made of digits and phone punctuation is used, so a label like "Office 2"
            // is not. Its punctuation is stripped further down.
            if (rawName.any { it.isDigit() } && rawName.all { it.isDigit() || it in "+-(). " }) {
                rawPhone = rawName
            }
        }

        // Fallback: check explicit extras
        if (rawPhone.isBlank() && callDetails.extras != null) {
            val extras = callDetails.extras
            // The address is read first as a `Uri` parcelable and then as a plain string. The
            // first non-blank result replaces `rawPhone`.
            val intentUri = extras.getParcelable<Uri>("android.telecom.extra.INCOMING_CALL_ADDRESS")
                ?: extras.getParcelable<Uri>("android.telecom.extra.INCOMING_CALL_ADDRESS")
            val extraNum = intentUri?.schemeSpecificPart
                ?: extras.getString("android.telecom.extra.INCOMING_CALL_ADDRESS")
                ?: extras.getString("android.telecom.extra.INCOMING_CALL_ADDRESS")
            
            if (!extraNum.isNullOrBlank()) {
                rawPhone = extraNum
            }
        }

        // Keeps only digits and plus signs. For example, "(555) 123-4567" becomes "5551234567",
        // "+1 555-0100" becomes "+15550100", and a blank value stays blank.
        val clean = rawPhone.replace(Regex("[^\\d+]"), "")

        // Never screen verified helplines — deliver immediately.
        if (VerifiedHelplineRules.mustNeverBeScreened(clean)) {
            // Responds on the calling thread without starting the coroutine, so the lookup, the
            // timeout and the block rules are skipped entirely.
            respondToCall(
                callDetails,
                CallScreeningService.CallResponse.Builder()
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .setSilenceCall(false)
                    .build(),
            )
            return
        }

        // Give the lookup sequence a maximum of 3.8 seconds
        serviceScope.launch {
            try {
                // `withTimeoutOrNull` yields null on timeout, which `?: false` turns into false.
                // The block returns true only after `respondToCall` has run.
                val responded = withTimeoutOrNull(3800L) {
                    val db = WhoCallerDatabase.getDatabase(applicationContext, this)
                    // The database handle and repositories are built anew for every screened call.
                    val repository = WhoCallerRepository(
                        db.callerDao(),
                        db.callLogDao(),
                        db.spamReportDao(),
                        db.phoneCommentDao()
                    )
                    val prefsRepo = UserPreferencesRepository(applicationContext)

                    // Falls back to the cleaned number when `canonicalKey` gives a blank key.
                    val storageKey = ContactKeyRules.canonicalKey(clean).ifBlank { clean }
                    // A stored row the lookup passes over (a blocked number with no usable name)
                    // still carries the user's block.
                    val baseCaller = repository.getCallerByPhone(storageKey) ?: db.callerDao().getCallerByPhone(storageKey)
                    val believed = CallerNameRules.believedRow(baseCaller, clean)
                    // Placeholder names such as "Unknown" or "Private Number" are passed over. A
                    // stored placeholder therefore yields the formatted number, and only an empty
                    // number yields "Unknown Caller".
                    val rawDisplay = when {
                        believed.name.isNotBlank() &&
                            !believed.name.equals("Unknown Caller", ignoreCase = true) &&
                            !believed.name.equals("Unknown Number", ignoreCase = true) &&
                            !believed.name.equals("Unknown", ignoreCase = true) &&
                            !believed.name.equals("Private Number", ignoreCase = true) -> believed.name
                        clean.isBlank() || clean == "Unknown" -> "Unknown Caller"
                        else -> PhoneNumberNormalizer.formatDisplay(clean)
                    }
                    // A second pass through `CallerNameRules`. If it returns blank, the same
                    // number-or-"Unknown Caller" fallback is applied again.
                    val safeDisplay = CallerNameRules.displayName(rawDisplay, clean).ifBlank {
                        if (clean.isBlank() || clean == "Unknown") "Unknown Caller"
                        else PhoneNumberNormalizer.formatDisplay(clean)
                    }
                    val displayName = safeDisplay
                    // Caches are primed only for a real number. The fast-name cache also requires
                    // a name that `isUsableCallerName` accepts.
                    if (clean.isNotBlank() && clean != "Unknown") {
                        CallManager.primeIncomingPhone(clean, displayName)
                        if (CallerNameRules.isUsableCallerName(displayName, clean)) {
                            FastCacheManager.putFastName(clean, displayName)
                        }
                    }

                    val isSpamReport = believed.isSpam
                    var block = believed.isBlocked
                    // A caller the user blocked starts out blocked, so every rule below is
                    // skipped.
                    var reason = if (believed.isBlocked) "User Blocked" else ""

                    // `first()` reads the current value of each preference flow once per call.
                    val blockedPatterns = prefsRepo.blockedNamePatterns.first()
                    val blockedPrefixes = prefsRepo.blockedPrefixes.first()
                    val autoBlockSpam = prefsRepo.autoBlockEnabled.first()
                    val blockIntl = prefsRepo.blockInternationalCalls.first()

                    // 2. Custom "Nuisance / Bulk Spam" Prefixes map
                    if (!block && !believed.isContact) {
                        val cleanDigits = clean.replace(Regex("[^\\d]"), "")
                        for (prefix in blockedPrefixes) {
                            val cleanPrefix = prefix.replace(Regex("[^\\d+]"), "").trim()
                            val prefixDigits = cleanPrefix.replace(Regex("[^\\d]"), "")
                            // A prefix with no digits or plus signs, like "abc", strips to blank
                            // and is ignored.
                            if (cleanPrefix.isNotBlank()) {
                                // A prefix matches literally, or by digits when it has at least 3
                                // digits. For example, prefix "+1800" against "18005551234": the
                                // literal test fails, but "1800" matches the digits. Shorter
                                // prefixes such as "+1" only match literally.
                                if (clean.startsWith(cleanPrefix) || (prefixDigits.length >= 3 && cleanDigits.startsWith(prefixDigits))) {
                                    block = true
                                    reason = "Bulk Prefix Block '$cleanPrefix*'"
                                    break
                                }
                            }
                        }
                    }

                    // 3. International Calls Filter
                    if (!block && blockIntl && !believed.isContact) {
                        // Contacts are exempt here and from the prefix rule, but not from the name
                        // and spam rules below.
                        if (WhoCallerInCallService.isTrulyInternational(applicationContext, clean)) {
                            block = true
                            reason = "Blocked: International Call"
                        }
                    }

                    // 4. Custom Display Name Keywords blocklist
                    if (!block) {
                        for (pattern in blockedPatterns) {
                            // Case-insensitive substring test on `displayName`. When no name is
                            // known, `displayName` is the formatted number, so a digit pattern can
                            // match it. Blank patterns are skipped because they would match
                            // everything.
                            if (pattern.isNotBlank() && displayName.lowercase(Locale.ROOT).contains(pattern.lowercase(Locale.ROOT))) {
                                block = true
                                reason = "Name Pattern Match '$pattern'"
                                break
                            }
                        }
                    }

                    // 5. Database flagged Spam call verification
                    if (!block && autoBlockSpam && isSpamReport) {
                        block = true
                        // A null category is shown as "Community Blocked".
                        reason = "Identified Spam ('${believed.spamCategory ?: "Community Blocked"}')"
                    }

                    // Build final response
                    val responseBuilder = CallScreeningService.CallResponse.Builder()

                    if (block) {
                        // The call is rejected but still recorded in the system call log and
                        // notified.
                        responseBuilder
                            .setDisallowCall(true)
                            .setRejectCall(true)
                            .setSkipCallLog(false)
                            .setSkipNotification(false)
                        
                        // Write to call history as BLOCKED attempt
                        val historyEntry = CallLogEntity(
                            phone = clean,
                            callerName = displayName,
                            callType = CallType.BLOCKED,
                            timestamp = System.currentTimeMillis(),
                            isSpam = isSpamReport,
                            spamCategory = believed.spamCategory ?: if (believed.isBlocked) "User Blocked" else "Blocked Call",
                            location = reason
                        )
                        // This write happens before the response, so it counts against the
                        // 3.8-second budget. If it throws, the catch below allows the call.
                        repository.addCallLog(historyEntry)
                    } else {
                        responseBuilder
                            .setDisallowCall(false)
                            .setRejectCall(false)
                            .setSilenceCall(false)
                    }

                    val finalResponse = responseBuilder.build()
                    // `respondToCall` is made from the main thread on every path that reaches it.
                    withContext(Dispatchers.Main) {
                        respondToCall(callDetails, finalResponse)
                    }
                    true
                } ?: false

                // If timeout or failure occurred, default to safe answering
                if (!responded) {
                    val defaultBuilder = CallScreeningService.CallResponse.Builder()
                        .setDisallowCall(false)
                        .setRejectCall(false)
                        .setSilenceCall(false)
                    
                    withContext(Dispatchers.Main) {
                        respondToCall(callDetails, defaultBuilder.build())
                    }
                }
            } catch (e: Exception) {
                // A failure anywhere in the lookup is logged and the call is allowed.
                SafeLog.e("CallScreening", "Screening error: ${e.message}", e)
                val safeBuilder = CallScreeningService.CallResponse.Builder()
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .setSilenceCall(false)
                withContext(Dispatchers.Main) {
                    respondToCall(callDetails, safeBuilder.build())
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any screening still running when the service is torn down.
        serviceScope.cancel()
    }
}
