/*
 * Looks up callers by phone number through a cloud API and holds the answers in memory for each
 * signed-in account. A lookup first turns the number into a canonical key and charges deep lookups
 * to usage tracking. It then returns a held copy under five minutes old for the current account,
 * or joins or starts a single shared coroutine per key that asks the cloud and stores the result.
 * Every read and write of the held answers first resolves the current account, and a change of
 * account clears the map. Smaller bounded maps mark numbers as missing for a minute and hold
 * directory reviews, and helpers read shared names and "not found" errors from JSON replies.
 */
package com.example.data.api

import android.content.Context
import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.data.model.PhoneCommentEntity
import com.example.util.AppConfig
import com.example.util.CallPathClient
import com.example.util.FastCacheManager
import com.example.util.FeatureUsageTracker
import com.example.util.SafeLog
import com.example.util.SessionAuthManager
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

object HostingerSyncService {

    private const val LOG_TAG = "HostingerSync"

    private const val BILLABLE_DEEP_LOOKUP_TAG = "WHOIS_REPUTATION_LOOKUP"

    private const val CALLER_LOOKUP_JOURNEY_MS: Long = 2_000L

    /**
     * 24 × 60 × 60 × 1,000 = 86,400,000 ms, one day.
     */
    private const val CLOUD_RESTORE_PART_MAX_AGE_MS = 24 * 60 * 60 * 1_000L

    private const val NAME_WRITE_ATTEMPTS = 3
    private const val NAME_WRITE_BACKOFF_MS = 1_500L

    /** Identified callers are held in memory, per account, for five minutes. */
    private const val RESOLVED_CALLERS_HELD = 300
    /**
     * 5 × 60 × 1,000 = 300,000 ms, so an answer stored at time 0 is served at 299,999 ms and
     * removed by heldAnswerFor at 300,000 ms.
     */
    private const val RESOLVED_CALLER_TTL_MILLIS = 5 * 60 * 1_000L

    /** Names that stand for nobody rather than for a real caller. */
    private val PLACEHOLDER_CALLER_NAMES = setOf(
        "unknown",
        "unknown caller",
        "unknown number",
        "unlisted number",
        "private number",
        "no name",
        "spam",
        "not provided"
    )
    /**
     * Keyed by canonical phone key, and each entry also records its account, so a read checks both
     * the key and the account before returning it.
     */
    private val resolvedCallers = ConcurrentHashMap<String, ResolvedCaller>()

    /**
     * Whose account the answers in memory belong to, or an empty string when nobody is
     * signed in. Every read and write asks this first, so a change of account clears the
     * held answers without anything having to remember to clear the map at sign-in.
     */
    @Volatile
    private var answersBelongTo: String = ""

    /**
     * Lookups not yet answered, by canonical key, so a phone that rings three times
     * produces one journey and three readers of the same answer, not three journeys.
     */
    private val inFlightLookups = LinkedHashMap<String, Deferred<CallerEntity?>>()
    /**
     * The SupervisorJob keeps one failed lookup from cancelling the scope or the other lookups
     * running in it.
     */
    private val lookupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * When a new lookup pushes the map past 64 entries, the earliest inserted keys are dropped;
     * dropping an entry only stops later callers from joining it, because nothing here cancels its
     * coroutine.
     */
    private const val IN_FLIGHT_LOOKUPS_HELD = 64

    private const val MISSING_CALLER_TTL_MILLIS = 60_000L
    private const val MISSING_CALLERS_HELD = 200
    /**
     * Access order is true, so each get or put moves a key to the end, and the first key is the
     * least recently touched one, which the size trim removes first.
     */
    private val missingCallers = LinkedHashMap<String, Long>(16, 0.75f, true)

    private const val DIRECTORY_REVIEWS_HELD = 200
    /**
     * Uses the same access ordering as missingCallers, so past 200 entries the least recently read
     * or written reviews are dropped first.
     */
    private val heldDirectoryReviews = LinkedHashMap<String, List<PhoneCommentEntity>>(16, 0.75f, true)

    private class ResolvedCaller(
        val caller: CallerEntity,
        val storedAtMillis: Long,
        val accountKey: String
    )

    private val BASE_URL: String get() = AppConfig.cloudApiUrl
    private val client = AppConfig.buildPinnedClient()

    /** A separate client for the lookups made on the call path. */
    private val callPathClient: OkHttpClient = CallPathClient.client
    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    enum class CallerLookupKind {
        BASIC_IDENTIFICATION,
        DEEP_LOOKUP;

        // Only DEEP_LOOKUP is charged; chargeDeliberateLookup returns early for basic
        // identification.
        val isBillable: Boolean
            get() = this == DEEP_LOOKUP
    }

    suspend fun getCallerFromCloud(phone: String): CallerEntity? {
        return lookupCaller(phone, CallerLookupKind.BASIC_IDENTIFICATION, null)
    }

    suspend fun getCallerFromCloudDeep(context: android.content.Context, phone: String): CallerEntity? {
        return lookupCaller(phone, CallerLookupKind.DEEP_LOOKUP, context.applicationContext)
    }

    private suspend fun lookupCaller(
        phone: String,
        lookupKind: CallerLookupKind,
        chargeContext: android.content.Context?
    ): CallerEntity? {
        // A number whose canonical key is empty is neither charged nor looked up.
        val key = ContactKeyRules.canonicalKey(phone)
        if (key.isEmpty()) return null

        // The charge comes before the held-answer check, so a deep lookup is charged even when it
        // is answered from memory or joins a lookup already under way.
        chargeDeliberateLookup(chargeContext, lookupKind)

        // 1. A lookup already answered does not go to the cloud again, whatever asked for it.
        heldAnswerFor(key)?.let {
            SafeLog.d(LOG_TAG, "the number was answered from the copy already on this phone")
            return it
        }

        // 2. A lookup already under way is joined, not repeated: both callers receive the
        //    one answer and the number costs one journey.
        val pending = synchronized(inFlightLookups) {
            // The check and the insert run under one lock, so two callers for the same key always
            // share one coroutine.
            inFlightLookups[key] ?: lookupScope
                .async {
                    val answer = askTheCloud(phone)
                    // The coroutine stores its own answer, so the answer is held even if every
                    // caller has stopped waiting for it.
                    keepAnswerFor(key, answer)
                    answer
                }
                .also {
                    inFlightLookups[key] = it
                    it.invokeOnCompletion { _ ->
                        // Only the journey that started this entry may remove it; a later one
                        // must never be removed by an earlier one finishing.
                        synchronized(inFlightLookups) {
                            if (inFlightLookups[key] === it) inFlightLookups.remove(key)
                        }
                    }
                    while (inFlightLookups.size > IN_FLIGHT_LOOKUPS_HELD) {
                        inFlightLookups.remove(inFlightLookups.keys.firstOrNull() ?: break)
                    }
                }
        }
        return try {
            // await rethrows whatever the shared coroutine threw, so every joined caller sees the
            // same failure; a null answer comes back as null and is not held.
            pending.await()?.also { keepAnswerFor(key, it) }
        } finally {
            // Also removes the finished entry here, in case the completion handler has not yet run
            // when await returns.
            synchronized(inFlightLookups) {
                if (inFlightLookups[key] === pending && pending.isCompleted) {
                    inFlightLookups.remove(key)
                }
            }
        }
    }

    private fun chargeDeliberateLookup(
        context: android.content.Context?,
        lookupKind: CallerLookupKind
    ) {
        if (context == null || !lookupKind.isBillable) return
        FeatureUsageTracker.chargeAction(
            context,
            BILLABLE_DEEP_LOOKUP_TAG,
            1,
            "Deep lookup of a number"
        )
    }

    /** The remembered answer, or null when there is none held for this account. */
    private fun heldAnswerFor(key: String): CallerEntity? {
        val account = accountTheAnswersBelongTo()
        if (account.isEmpty()) return null
        val held = resolvedCallers[key] ?: return null
        if (held.accountKey != account) return null
        // An expired entry is removed only when it is read here or pushed out by the size trim in
        // keepAnswerFor.
        if (System.currentTimeMillis() - held.storedAtMillis >= RESOLVED_CALLER_TTL_MILLIS) {
            resolvedCallers.remove(key)
            return null
        }
        // A name set locally for this number takes precedence in the fast name cache.
        val yours = CallerNameOverrides.localNameFor(held.caller.phone)
        // Example: with a held name "Ann", a local "ann" keeps "Ann" and a local "Bob" wins; the
        // chosen name goes only to the fast name cache, and the returned entity keeps its cloud
        // name.
        val name = when {
            yours == null -> held.caller.name
            !yours.equals(held.caller.name, ignoreCase = true) -> yours
            else -> held.caller.name
        }
        if (name?.isNotBlank() == true) FastCacheManager.putFastName(held.caller.phone, name)
        return held.caller
    }

    private fun keepAnswerFor(key: String, caller: CallerEntity?) {
        // Null answers and signed-out sessions are never held, so a number with no answer is asked
        // for again on the next lookup.
        if (caller == null) return
        val account = accountTheAnswersBelongTo()
        if (account.isEmpty()) return
        resolvedCallers[key] = ResolvedCaller(caller, System.currentTimeMillis(), account)
        // Each pass scans every entry for the smallest store time, so when the map reaches 301
        // entries one scan drops the single oldest.
        while (resolvedCallers.size > RESOLVED_CALLERS_HELD) {
            val oldest = resolvedCallers.entries.minByOrNull { it.value.storedAtMillis } ?: break
            resolvedCallers.remove(oldest.key)
        }
    }

    /**
     * The account the answers in memory belong to, clearing the map when it changes.
     * Empty when nobody is signed in.
     */
    private fun accountTheAnswersBelongTo(): String {
        // A missing or blank uid trims to an empty string, which is treated the same as being
        // signed out.
        val account = if (SessionAuthManager.isUserAuthenticated()) {
            SessionAuthManager.currentUser.value?.uid?.trim().orEmpty()
        } else {
            ""
        }
        if (account != answersBelongTo) {
            resolvedCallers.clear()
            answersBelongTo = account
        }
        return account
    }

    /**
     * The shared name in a cloud reply, read from the top level first and then from its
     * "caller" object, or null when there is none.
     */
    private fun sharedNameInAnswer(parsed: JSONObject): String? {
        // Example: {"sharedName":" ","poolName":"Ann "} gives "Ann"; only when all three top-level
        // fields are blank is the "caller" object read.
        val named = parsed.optString("sharedName", "")
            .ifBlank { parsed.optString("poolName", "") }
            .ifBlank { parsed.optString("cloudSharedName", "") }
            .ifBlank { null }
        if (named != null) return named.trim()

        val inner = parsed.optJSONObject("caller") ?: return null
        return inner.optString("sharedName", "")
            .ifBlank { inner.optString("poolName", "") }
            .ifBlank { inner.optString("cloudSharedName", "") }
            .ifBlank { null }
            ?.trim()
    }

    /** True when the cloud reports that it has no record of the number. */
    private fun theCloudHasNothing(parsed: JSONObject): Boolean {
        // A reply with success true never counts as missing, and a missing success field reads as
        // false, so then only the error text decides; {"error":"Number not found"} gives true.
        if (parsed.optBoolean("success")) return false
        val error = parsed.optString("error", "")
        return error.contains("not found", ignoreCase = true)
    }

    /**
     * A number marked less than 60,000 ms ago counts as missing, and an older mark is removed as
     * it is read; the read also moves the key to the end of the access order.
     */
    private fun isKnownMissing(phone: String): Boolean {
        val key = ContactKeyRules.canonicalKey(phone)
        if (key.isEmpty()) return false
        synchronized(missingCallers) {
            val seenAt = missingCallers[key]
            if (seenAt != null) {
                if (System.currentTimeMillis() - seenAt < MISSING_CALLER_TTL_MILLIS) return true
                missingCallers.remove(key)
            }
            return false
        }
    }

    /**
     * Marking a number again refreshes its time, and past 200 entries the least recently touched
     * keys are dropped first.
     */
    private fun rememberMissing(phone: String) {
        val key = ContactKeyRules.canonicalKey(phone)
        if (key.isEmpty()) return
        synchronized(missingCallers) {
            missingCallers[key] = System.currentTimeMillis()
            while (missingCallers.size > MISSING_CALLERS_HELD) {
                missingCallers.remove(missingCallers.keys.firstOrNull() ?: break)
            }
        }
    }
}
