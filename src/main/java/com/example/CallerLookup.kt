/*
 * Resolves a display name for phoneForLookup and pushes it to CallManager and the activity. It
 * tries FastCacheManager.getFastName, then queryPhonebookSync, then
 * ContactLookupHelper.resolveCaller, and discards placeholder labels and names that match the
 * number itself. An accepted name is stored with putFastName. Activity updates run on the Main
 * dispatcher and only while lookupGeneration equals callGeneration, so a lookup for a superseded
 * call is dropped.
 */
package com.example

import com.example.util.CallerNameAnnouncer
import com.example.util.ContactLookupHelper
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.withContext

/** Caller name lookup launched from CallActivity.onCreate. */
class CallerLookup(
    private val phoneForLookup: String,
    private val activity: CallActivity,
    private val isWaitingInit: Boolean,
    private val rawCallType: String,
    private val isExplicitOutgoing: Boolean,
    private val lookupGeneration: Int,
    private val cleanFallbackDisplay: String,
) {
        /**
         * Suspends; the lookups run on the caller's dispatcher, and only the activity updates
         * switch to Main.
         */
        suspend fun run() {
            var fastName = FastCacheManager.getFastName(phoneForLookup)

            // If not in cache, do sync phonebook lookup
            if (fastName == null) {
                // Runs only when getFastName gave null; a blank or placeholder answer from either
                // source still ends in resolveCaller below.
                fastName = FastCacheManager.queryPhonebookSync(activity.applicationContext, phoneForLookup)
            }

            // For example, "Unknown Caller" in any case is rejected, and so is a name that
            // isSameNumber matches against phoneForLookup, so a bare number never counts as a
            // name.
            val isValidFastName = !fastName.isNullOrBlank() &&
                    !fastName.equals("Unknown", true) &&
                    !fastName.equals("Unknown Caller", true) &&
                    !fastName.equals("Unknown Number", true) &&
                    !fastName.equals("Private Number", true) &&
                    !fastName.equals("Outgoing Call", true) &&
                    !fastName.equals("Incoming Call", true) &&
                    !PhoneNumberNormalizer.isSameNumber(fastName, phoneForLookup)

            if (isValidFastName) {
                // Non-null here because isValidFastName requires !isNullOrBlank.
                val fastNameToUse = fastName!!
                FastCacheManager.putFastName(phoneForLookup, fastNameToUse)
                // The active caller is updated only for a call that is not waiting-type and only
                // while hasCallWaiting is false.
                if (!isWaitingInit && rawCallType != "INCOMING_WAITING" && CallManager.hasCallWaiting.value == false) {
                    CallManager.updateActiveCaller(
                        phoneForLookup, fastNameToUse, isExplicitOutgoing,
                        activity.currentSimSlot, CallManager.callStartTime.value
                    )
                }
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    if (lookupGeneration == activity.callGeneration.get()) {
                        activity.setCallerName(phoneForLookup, fastNameToUse)
                        CallerNameAnnouncer.updateCallerName(fastNameToUse, phoneForLookup)
                    }
                }
            } else {
                val res = ContactLookupHelper.resolveCaller(activity.applicationContext, phoneForLookup)
                // A blank result from vettedNameFor means the resolved name was rejected.
                val vettedResolved = vettedNameFor(res.name, phoneForLookup)
                val isValidResolved = vettedResolved.isNotBlank()

                if (isValidResolved) {
                    FastCacheManager.putFastName(phoneForLookup, vettedResolved)
                    if (!isWaitingInit && rawCallType != "INCOMING_WAITING" && CallManager.hasCallWaiting.value == false) {
                        CallManager.updateActiveCaller(
                            phoneForLookup, vettedResolved, isExplicitOutgoing,
                            activity.currentSimSlot, CallManager.callStartTime.value
                        )
                    }
                }

                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    if (lookupGeneration == activity.callGeneration.get()) {
                        if (isValidResolved) {
                            activity.setCallerName(phoneForLookup, vettedResolved)
                            CallerNameAnnouncer.updateCallerName(vettedResolved, phoneForLookup)
                        } else if ((activity.isGenericOrPhoneOnly(activity.currentName, phoneForLookup) ||
                                !activity.isCallerNameFor(phoneForLookup)) &&
                            (activity.currentName.isBlank() ||
                                activity.currentName.equals("Unknown", true) ||
                                activity.currentName.equals("Calling…", true))
                        ) {
                            // With no vetted name, cleanFallbackDisplay replaces the current name
                            // only when it is blank, "Unknown" or "Calling…" and is also generic,
                            // phone-only or not for this number; any other name is kept.
                            activity.setCallerName(phoneForLookup, cleanFallbackDisplay)
                        }
                        // The spam flag comes from res even when no name resolved.
                        activity.currentIsSpam = res.isSpam
                    }
                }
            }
        }
}
