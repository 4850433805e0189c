/*
 * Resolves a caller's display data for a phone number by trying sources from cheapest to slowest:
 * a fast name cache, then the in-memory resolved-caller cache, then a phonebook lookup and a
 * call-record read run in parallel. It also runs a background phonebook-membership warm that
 * always clears its scheduled flag, and orders phonebook scan rows by sort name.
 */
package com.example.util

import android.content.Context
import java.util.Comparator
import kotlin.comparisons.compareValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object ContactLookupHelper {

    private suspend fun resolveCallerLocallyBody(context: Context, phoneNumber: String): ResolvedCaller {
        rememberApplicationContext(context)

        val cleanPhone = NON_DIGIT_PLUS_REGEX.replace(phoneNumber, "")
        val normalizedKey = PhoneNumberNormalizer.normalize(phoneNumber)
        // If the number is empty once cleaned, an unsaved "Unknown" result is returned without any
        // lookup.
        if (cleanPhone.isBlank()) {
            return ResolvedCaller("Unknown", phoneNumber, false, false, 0f, 0, null, null)
        }

        val fastName = FastCacheManager.getFastName(phoneNumber)
        if (!fastName.isNullOrBlank() && !fastName.equals("Unknown", ignoreCase = true)) {
            return ResolvedCaller(fastName, phoneNumber, true, false, 0f, 0, "Saved Contact", null)
        }

        // Entries that isGhostAnswer flags are evicted. Other entries are returned only if their
        // display name is non-blank; otherwise the full lookup runs.
        fastCallerCache[normalizedKey]?.let { cached ->
            if (isGhostAnswer(cached, phoneNumber, fastName)) {
                fastCallerCache.remove(normalizedKey)
            } else {
                val safeDisplayName = CallerNameRules.displayName(cached.name, cleanPhone)
                if (safeDisplayName.isNotBlank()) {
                    return cached.copy(name = safeDisplayName)
                }
            }
        }

        // Both lookups run at once on the IO dispatcher. coroutineScope waits for both, and if
        // either throws, the other is cancelled.
        val (localContactName, callRecord) = coroutineScope {
            val contactLookupDeferred = async(Dispatchers.IO) { lookupThePhoneBook(context, phoneNumber) }
            val callLogHistoryDeferred = async(Dispatchers.IO) {
                readThisPhonesRecords(this, context, phoneNumber, cleanPhone, normalizedKey)
            }
            Pair(contactLookupDeferred.await(), callLogHistoryDeferred.await())
        }

        val isSaved = localContactName != null
        // A phonebook name takes priority over the call-record name and forces the location to
        // "Saved Contact".
        val resolvedName = localContactName ?: callRecord.dbName
        val location = if (isSaved) "Saved Contact" else callRecord.location

        return buildAnswer(
            callerNumber = cleanPhone,
            name = resolvedName,
            isSavedContact = isSaved,
            isSpammer = callRecord.isSpam,
            spamRating = callRecord.rating,
            ratingCount = callRecord.ratingsCount,
            locationHint = location,
            displayLabelFromSpamIndex = callRecord.carrier
        )
    }

    /** Warms the phonebook membership in the background and clears the scheduled flag when done. */
    private suspend fun schedulePhonebookWarmBody(appContext: Context) {
        try {
            warmPhonebookMembership(appContext)
        } catch (e: Exception) {
            SafeLog.w("ContactLookupHelper", "Something in this part did not work", e)
        } finally {
            // The flag is reset in finally, so a failed warm still lets a later warm be scheduled.
            phonebookWarmScheduled.set(false)
        }
    }

    class SortNameComparator<T> : Comparator<Any> {
        override fun compare(o: Any, o1: Any): Int {
            // Arguments that are not PhonebookScanRow throw ClassCastException. compareValues
            // sorts null names first.
            return compareValues((o as PhonebookScanRow).sortName, (o1 as PhonebookScanRow).sortName)
        }
    }

    private suspend fun builtPhonebookMembership(appContext: Context): Boolean {
        return buildPhonebookMembership(appContext)
    }
}
