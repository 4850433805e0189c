/*
 * Sends profile, cover-photo, spam and social-link changes to one remote endpoint, choosing the
 * operation through the action query parameter on BASE_URL. Each suspend function switches to
 * Dispatchers.IO, builds a JSON object, posts it through the shared client with JSON_MEDIA_TYPE,
 * and blocks on execute inside that dispatcher. Results come back as Kotlin Result values.
 * Exceptions from building, sending or parsing are caught and returned as failures rather than
 * thrown, so callers only need to inspect the Result.
 */
package com.example.data.api

import android.content.Context
import android.util.Base64
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.data.model.PhoneCommentEntity
import com.example.data.model.SpamReportEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.data.sync.PendingWork
import com.example.data.sync.PendingWorkKind
import com.example.data.sync.PushOutcome
import com.example.util.AppConfig
import com.example.util.CallPathClient
import com.example.util.CallerProtectionRules
import com.example.util.FastCacheManager
import com.example.util.FeatureUsageTracker
import com.example.util.LicenseSecurityManager
import com.example.util.LocalProfileBackupManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.ProfileLinkItem
import com.example.util.ReviewScores
import com.example.util.SafeLog
import com.example.util.SessionAuthManager
import com.example.util.SpamCategoryTaxonomy
import com.example.util.VerdictStamp
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.Result
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object HostingerSyncService {

    suspend fun updateVerifiedProfile(
        phone: String,
        name: String,
        email: String,
        deviceId: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // Success needs both a 2xx status and success set to true in the body. Anything else
        // becomes a failure carrying the server's error text or a default message.
        return@withContext try {
            val url = "$BASE_URL?action=auth_setup_profile"
            val json = JSONObject().apply {
                put("phone", phone)
                put("name", name)
                put("email", email)
                put("deviceId", deviceId)
            }

            val request = Request.Builder()
                .url(url)
                .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            val response = client.newCall(request).execute()

            val responseBody = response.body?.string() ?: ""
            // A blank body is parsed as an empty object, so it yields the default error instead of
            // a JSON parse exception.
            val result = JSONObject(responseBody.ifBlank { "{}" })

            if (response.isSuccessful && result.optBoolean("success", false)) {
                Result.success(result.optString("message", "Profile updated successfully!"))
            } else {
                val err = result.optString("error", "Failed to update profile.")
                Result.failure(Exception(err))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun uploadCoverPhoto(
        photoBytes: ByteArray,
        handle: String,
        phone: String,
        context: Context
    ): Result<String> = withContext(Dispatchers.IO) {
        return@withContext try {
            // NO_WRAP keeps the Base64 text on one line, so no newlines end up inside the JSON
            // string value.
            val base64Image = Base64.encodeToString(photoBytes, Base64.NO_WRAP)

            val json = JSONObject().apply {
                put("coverBase64", base64Image)
                put("handle", handle)
                put("phone", phone)
                put("deviceId", com.example.util.LicenseSecurityManager.getHardwareDeviceId(context))
            }

            val request = Request.Builder()
                .url("$BASE_URL?action=upload_cover_photo")
                .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                // Unlike the profile call, an empty or non-JSON body throws here and is returned
                // as a failure by the catch. The HTTP status is not checked, only the success
                // flag.
                val result = JSONObject(responseBody)
                if (result.optBoolean("success", false)) {
                    // Prefers coverPhotoUrl, falls back to photoUrl, and still succeeds with an
                    // empty string if neither key is present.
                    val photoUrl = result.optString("coverPhotoUrl", result.optString("photoUrl", ""))
                    Result.success(photoUrl)
                } else {
                    Result.failure(Exception(result.optString("error", "Failed to upload cover photo")))
                }
            }
        } catch (e: Exception) {
            com.example.util.SafeLog.e("HostingerSyncService", "uploadCoverPhoto failed", e)
            Result.failure(e)
        }
    }

    suspend fun unmarkSpamInCloud(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        return@withContext try {
            // Keep only digits and '+'
            val normalized = phone.replace(Regex("[^\\d+]"), "")
            // For example, "(555) 123-4567" is sent as "5551234567", and "+1 555-0100" as
            // "+15550100".
            val json = JSONObject().apply { put("phone", normalized) }

            val request = Request.Builder()
                .url("$BASE_URL?action=unmark_spam")
                .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            client.newCall(request).execute().use { response ->
                if (response.code == 200) {
                    Result.success(Unit)
                } else {
                    SafeLog.w("HostingerSync", "unmarkSpamInCloud HTTP ${response.code}")
                    Result.failure(Exception("HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            // Only the exception class name is logged, not its message.
            SafeLog.e("HostingerSync", "unmarkSpamInCloud exception: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }

    suspend fun updateSocialLink(
        handle: String,
        linkId: Int,
        title: String,
        url: String,
        icon: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        return@withContext try {
            val json = JSONObject().apply {
                put("handle", handle)
                put("id", linkId)
                put("title", title)
                put("url", url)
                put("icon", icon)
            }

            val request = Request.Builder()
                .url("$BASE_URL?action=update_social_link")
                .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                // A null body becomes an "Empty response" failure. An empty string body still
                // reaches JSONObject, throws there, and ends in the catch.
                if (responseBody != null) {
                    val result = JSONObject(responseBody)
                    if (result.optBoolean("success", false)) {
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception(result.optString("error", "Update failed")))
                    }
                } else {
                    Result.failure(Exception("Empty response"))
                }
            }
        } catch (e: Exception) {
            SafeLog.e("HostingerSync", "updateSocialLink exception: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }

    /** Deletes the link [linkId] from the public profile [handle] (DeleteSocialLinkRequest). */
    suspend fun deleteSocialLink(handle: String, linkId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        DeleteSocialLinkRequest(handle, linkId).execute()
    }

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
    /**
     * A getter rather than a stored value, so AppConfig is asked again on each request and a
     * changed sync URL applies to the next call.
     */
    internal val BASE_URL: String get() = AppConfig.resolvedSyncUrl()

    /**
     * Built once, when the object is first used, and shared by every request below.
     */
    internal val client: OkHttpClient = AppConfig.buildPinnedClient()

    /** A separate client for the lookups made on the call path. */
    private val callPathClient: OkHttpClient = CallPathClient.client
    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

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

    private suspend fun askTheCloud(phone: String): CallerEntity? {
        // Ask the cloud directory first; fall back to the shared-name pool when it has no record.
        return try {
            // Start time for the 2000 ms budget that decides whether the shared-name pool may
            // still be asked.
            val lookupStartMs = System.currentTimeMillis()

            // Keeps only digits and '+', so "+91 98-765" becomes "+9198765"; a number with no
            // digits becomes blank and returns null before any network call.
            val cleanPhone = phone.replace(Regex("[^\\d+]"), "")
            if (cleanPhone.isBlank()) return null
            if (isKnownMissing(cleanPhone)) {
                return null
            }

            // These are set inside the response block and read after it, so the fallback can use
            // them even when the directory has no caller record.
            var sharedNameFromCloud: String? = null
            var cloudHasNoName = false
            val localResult = run {
                val json = JSONObject().apply {
                    put("phone", cleanPhone)
                    put("includeSharedName", true)
                }
                val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)

                val request = Request.Builder()
                    .url("$BASE_URL?action=get_caller")
                    .post(body)
                    .build()

                // Runs the call synchronously, and use closes the response on every path; a null
                // from this block makes localResult null and sends control on to the pool
                // fallback.
                callPathClient.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string()
                    if (!response.isSuccessful) {
                        SafeLog.w("HostingerSync", "getCallerFromCloud HTTP ${response.code}")
                        return@use null
                    }
                    if (bodyString != null) {
                        val parsed = runCatching { JSONObject(bodyString) }.getOrNull()
                        if (parsed != null) {
                            // The shared name and the no-name flag are read from any parsed
                            // answer, before success and the caller object are checked.
                            sharedNameFromCloud = sharedNameInAnswer(parsed)
                            cloudHasNoName = theCloudHasNothing(parsed)
                            val callerJson = parsed.optJSONObject("caller")
                            if (parsed.optBoolean("success") && callerJson != null) {
                                var name = callerJson.optString("name", "").trim()
                                // Placeholder labels count as no name, so "unknown caller" becomes
                                // "" and is kept out of the fast cache; the entity is still built,
                                // with an empty name.
                                if (name.isBlank() || name.equals("Unknown", ignoreCase = true) ||
                                    name.equals("Unknown Caller", ignoreCase = true) ||
                                    name.equals("Unknown Number", ignoreCase = true) ||
                                    name.startsWith("Verified User", ignoreCase = true) ||
                                    name.equals("Verified User", ignoreCase = true) ||
                                    name.equals("Verified Caller", ignoreCase = true) ||
                                    name.equals("Verified Contact", ignoreCase = true)
                                ) {
                                    name = ""
                                }

                                if (name.isNotBlank()) {
                                    // A differing local name override is what the fast cache shows.
                                    val anonymous = CallerNameOverrides.localNameFor(cleanPhone)
                                    val shown = anonymous?.takeIf { !it.equals(name, true) } ?: name
                                    FastCacheManager.putFastName(cleanPhone, shown)
                                }

                                // Reviews are scored for the entity's rating fields and also kept
                                // in memory, so directoryReviewsFor can return them later without
                                // another request.
                                val directoryReviews = parseDirectoryReviews(callerJson, cleanPhone)
                                val reviewScore = ReviewScores.ofDirectoryAnswer(cleanPhone, directoryReviews)
                                holdDirectoryReviews(cleanPhone, directoryReviews)
                                val directoryVerdict = readDirectoryVerdict(
                                    callerJson = callerJson,
                                    arrivedAtMillis = System.currentTimeMillis()
                                )

                                // Fields missing from the answer take fixed defaults, such as
                                // location "India" and carrier "Mobile Network"; phoneNumber falls
                                // back to the cleaned number.
                                CallerEntity(
                                    phone = callerJson.optString("phone", cleanPhone),
                                    name = name,
                                    isSpam = directoryVerdict.isSpam,
                                    spamCategory = directoryVerdict.categoryName,
                                    spamCount = callerJson.optInt("spamCount", 0),
                                    isVerified = callerJson.optBoolean("isVerified", false),
                                    tag = callerJson.optString("tag", "Unknown"),
                                    location = callerJson.optString("location", "India"),
                                    carrier = callerJson.optString("carrier", "Mobile Network"),
                                    rating = reviewScore.rating,
                                    ratingsCount = reviewScore.count,
                                    spamScore = directoryVerdict.score,
                                    spamCategoryId = directoryVerdict.categoryId,
                                    verdictVersion = directoryVerdict.stamp,
                                    cacheTtlSeconds = directoryVerdict.cacheTtlSeconds
                                )
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
            }

            // A directory record ends the lookup, so the pool is never asked when the directory
            // answered with a caller.
            if (localResult != null) return localResult
            val fastPass = System.currentTimeMillis() - lookupStartMs < CALLER_LOOKUP_JOURNEY_MS
            // The shared-name pool is only asked while the lookup is still within the fast budget.
            val rioAnswer: SharedNameAnswer? = when {
                // A shared name carried in the directory answer is used even after the budget has
                // run out; the !! is there because a var captured and changed in a lambda cannot
                // be smart-cast.
                sharedNameFromCloud?.isNotBlank() == true -> SharedNameAnswer.Known(sharedNameFromCloud!!)
                !fastPass -> null
                else -> askSharedNamePool(cleanPhone, callPathClient)
            }

            val rioOnlyName = (rioAnswer as? SharedNameAnswer.Known)?.name
            if (!rioOnlyName.isNullOrBlank()) {
                val shown = CallerNameOverrides.localNameFor(cleanPhone)
                    ?.takeIf { !it.equals(rioOnlyName, ignoreCase = true) } ?: rioOnlyName
                FastCacheManager.putFastName(cleanPhone, shown)
                // The returned entity holds only the number and the pool name; a local override
                // changes only what the fast cache shows.
                return CallerEntity(phone = cleanPhone, name = rioOnlyName)
            }

            // NotFound is stored only when both cloud calls in this pass were authoritative.
            // An unavailable pool is not proof that the number is absent from it.
            if (cloudHasNoName && rioAnswer is SharedNameAnswer.NotFound) {
                rememberMissing(cleanPhone)
            }
            null
        } catch (e: Exception) {
            SafeLog.e("HostingerSync", "getCallerFromCloud exception: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Each field accepts several key spellings, and the first key with a usable value wins. The
     * score treats negatives as absent and clamps to 0..100, so 140 becomes 100 and a missing
     * score becomes 0. The TTL is null unless some key gives a positive value.
     */
    private fun readDirectoryVerdict(
        callerJson: JSONObject,
        arrivedAtMillis: Long
    ): DirectoryVerdict {
        val spamCategory = callerJson.optString("spamCategory", "").trim()
            .takeIf { it.isNotBlank() }
        val categoryId = listOf("spamCategoryId", "spam_category_id").firstNotNullOfOrNull { key ->
            callerJson.optString(key, "").trim().takeIf { it.isNotBlank() }
        }
        val spamScore = listOf("spamScore", "spam_score").firstNotNullOfOrNull { key ->
            callerJson.optInt(key, -1).takeIf { it >= 0 }
        }?.coerceIn(0, 100) ?: 0
        val cacheTtl = listOf("cacheTtlSeconds", "cache_ttl", "cacheTtl")
            .firstNotNullOfOrNull { key -> callerJson.optLong(key, -1L).takeIf { it > 0L } }
        val verdictVersion = listOf(
            "spamVersion",
            "spam_version",
            "verdictVersion",
            "verdict_version"
        ).firstNotNullOfOrNull { key ->
            callerJson.optString(key, "").trim().takeIf { it.isNotBlank() }
        }
        return DirectoryVerdict(
            isSpam = callerJson.optBoolean("isSpam", false),
            categoryName = spamCategory,
            categoryId = SpamCategoryTaxonomy.idFor(categoryId, spamCategory),
            score = spamScore,
            cacheTtlSeconds = cacheTtl,
            stamp = VerdictStamp.of(verdictVersion, arrivedAtMillis)
        )
    }

    /** Parses one comments array, skipping rows whose rating is zero or below. */
    internal fun readDirectoryReviews(
        rows: JSONArray,
        phone: String,
        defaultAuthor: String,
        defaultVerified: Boolean = false
    ): List<PhoneCommentEntity> =
        List(rows.length()) { index ->
            val comment = rows.optJSONObject(index) ?: return@List null
            // A missing rating reads as 0.0 and is dropped by the test below.
            val rating = comment.optDouble("rating", 0.0).toFloat()
            if (!(rating <= 0f)) {
                // A row may name its own phone; otherwise it belongs to the looked-up number.
                val owner = comment.optString("phone", phone)
                // phoneNumber tries the normalized owner, then the owner's person key, then the
                // same two for the lookup phone, and finally the raw owner, taking the first
                // non-blank.
                PhoneCommentEntity(
                    id = comment.optLong("id", 0L),
                    phone = PhoneNumberNormalizer.normalize(owner)
                        .ifBlank { CallerProtectionRules.personKey(owner) }
                        .ifBlank { PhoneNumberNormalizer.normalize(phone) }
                        .ifBlank { CallerProtectionRules.personKey(phone) }
                        .ifBlank { owner },
                    rating = rating,
                    comment = comment.optString("comment", comment.optString("comment_text", "")),
                    authorName = comment.optString("author_name", "").ifBlank {
                        // The snake_case author key is tried first, then camelCase, then the
                        // caller's default author.
                        comment.optString("authorName", "").ifBlank { defaultAuthor }
                    },
                    timestamp = (comment.optLong("created_at", 0L)
                        .takeIf { it > 0L }
                        ?: comment.optLong("timestamp", 0L))
                        .takeIf { it > 0L }
                        ?: System.currentTimeMillis(),
                    isVerifiedUser = comment.optBoolean("isVerifiedUser", defaultVerified)
                )
            } else {
                null
            }
        }.filterNotNull()

    /**
     * A caller without a comments array gives an empty list; rows without an author are credited
     * to "Community User".
     */
    private fun parseDirectoryReviews(
        callerJson: JSONObject,
        phone: String
    ): List<PhoneCommentEntity> =
        callerJson.optJSONArray("comments")?.let { rows ->
            readDirectoryReviews(rows, phone, "Community User")
        }.orEmpty()

    /** A small LRU cache that keeps caller-directory reviews in memory only. */
    private const val DIRECTORY_REVIEW_LIMIT = 200

    private fun holdDirectoryReviews(phone: String, reviews: List<PhoneCommentEntity>) {
        // A number with a blank person key is not stored at all; the return leaves
        // holdDirectoryReviews.
        val key = directoryKey(phone).ifBlank { return }
        synchronized(heldDirectoryReviews) {
            heldDirectoryReviews[key] = reviews
            // Trims from the front after each insert, so storing the 201st distinct key evicts the
            // least recently used one and the size stays at 200.
            while (heldDirectoryReviews.size > DIRECTORY_REVIEW_LIMIT) {
                val eldest = heldDirectoryReviews.keys.firstOrNull() ?: break
                heldDirectoryReviews.remove(eldest)
            }
        }
    }

    /**
     * Reads also lock the map, because in access order a get reorders entries; an unknown number
     * gives an empty list.
     */
    fun directoryReviewsFor(phone: String): List<PhoneCommentEntity> =
        synchronized(heldDirectoryReviews) {
            heldDirectoryReviews[directoryKey(phone)]
        }.orEmpty()

    /**
     * Storing and reading both key through this, so a stored entry is found only by a number with
     * the same person key.
     */
    private fun directoryKey(phone: String) = CallerProtectionRules.personKey(phone)

    // Sync payload models (serialized with Gson)
    data class HostingerSyncPayload(
        val contacts: List<HostingerContact>? = null,
        @SerializedName("call_logs") val callLogs: List<HostingerCallLog>? = null,
        @SerializedName("sms_logs") val smsLogs: List<HostingerSmsLog>? = null
    )

    /**
     * Gson writes fields marked with SerializedName under their snake_case keys, and by default it
     * leaves null payload lists out of the JSON.
     */
    data class HostingerContact(
        val phone: String,
        val name: String,
        @SerializedName("contact_id") val contactId: String,
        val status: String,
        val timestamp: Long
    )

    data class HostingerCallLog(
        val phone: String,
        val type: String,
        @SerializedName("call_date") val callDate: Long,
        val duration: Int,
        val timestamp: Long
    )

    data class HostingerSmsLog(
        val phone: String,
        val body: String,
        @SerializedName("sms_type") val smsType: String,
        @SerializedName("msg_date") val msgDate: Long,
        val timestamp: Long
    )

    /**
     * Raised when a shared name suggestion could not be saved. Carries the HTTP
     * code (0 when there was no answer) so callers can tell a transient failure
     * from a rejection.
     */
    class NameWriteException(val statusCode: Int, message: String) : Exception(message) {
        /**
         * Transient failures — no status (network/timeout = 0), request timeout,
         * server trouble, or rate limiting. Other client errors (4xx) will not
         * succeed by repetition.
         */
        fun isWorthRetrying(): Boolean =
            statusCode == 0 || statusCode == 408 || statusCode == 429 || statusCode >= 500
    }

    /**
     * Offers a user-entered caller name to the shared directory (action=suggest_name),
     * retrying transient failures.
     */
    suspend fun suggestCallerName(phone: String, name: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Keeps only digits and '+', so "+1 (555) 010-2000" becomes "+15550102000"; a phone
            // with neither turns blank and is rejected below.
            val clean = phone.filter { it.isDigit() || it == '+' }
            if (clean.isBlank() || name.isBlank()) {
                // Bad input is refused before any network call and never enters the retry loop.
                return@withContext Result.failure(IllegalArgumentException("Missing phone or name"))
            }
            offerNameUntilItLands(clean, name)
        }

    /** Up to three attempts, waiting a little longer after each transient failure. */
    private suspend fun offerNameUntilItLands(clean: String, name: String): Result<Unit> {
        // Counts failed attempts; the third failure ends the loop.
        var attempt = 0
        while (true) {
            val outcome = postSuggestedName(clean, name)
            if (outcome.isSuccess) return Result.success(Unit)

            // A failure that carries no exception is treated like an unanswered request, status 0,
            // which counts as retryable.
            attempt++
            val failure = outcome.exceptionOrNull() ?: NameWriteException(0, "The shared directory did not answer")
            // Stops at the third failure, or at once for a status that isn't worth retrying; for
            // example, a 404 fails after one try while a 503 is tried three times.
            if (attempt >= 3 || !(failure is NameWriteException && failure.isWorthRetrying())) {
                return Result.failure(failure)
            }
            // Linear backoff waits 1500 ms after the first failure and 3000 ms after the second,
            // so there are at most 4.5 s of waiting before the final result.
            delay(1500L * attempt)
        }
    }

    /** One POST to action=suggest_name, reduced to a Result for the retry loop. */
    private fun postSuggestedName(clean: String, name: String): Result<Unit> {
        return try {
            val payload = JSONObject().apply {
                put("phone", clean)
                put("name", name)
                put("timestamp", System.currentTimeMillis())
            }
            val builder = Request.Builder()
                .url("$BASE_URL?action=suggest_name")
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            applySessionAuth(builder)
            val request = builder.build()
            // use closes the response on every branch, including the early returns inside the
            // block.
            client.newCall(request).execute().use { response ->
                if (response.code != 200) {
                    SafeLog.w("HostingerSync", "suggestCallerName HTTP ${response.code}")
                    // Keeps the real status so isWorthRetrying can sort it: 408, 429 or any 5xx
                    // leads to another attempt, while other codes do not.
                    return Result.failure(NameWriteException(response.code, "HTTP ${response.code}"))
                }
                val text = response.body?.string()
                // An empty or unparsable body counts as success; only a parsed object whose
                // success field is false is treated as a refusal.
                val body = if (!text.isNullOrBlank()) runCatching { JSONObject(text) }.getOrNull() else null
                if (body != null && body.has("success") && !body.optBoolean("success")) {
                    // A refusal carries status 200, which isWorthRetrying rejects, so the
                    // directory's refusal ends the loop; its error text, or a default, becomes the
                    // message.
                    return Result.failure(
                        NameWriteException(response.code, body.optString("error", "The shared directory refused the name"))
                    )
                }
                Result.success(Unit)
            }
        } catch (e: Exception) {
            SafeLog.w("HostingerSync", "The shared directory could not be reached: ${e.javaClass.simpleName}")
            // Any thrown exception, such as a timeout or an unreachable host, maps to status 0,
            // which the loop retries; only the exception's class name is logged and kept.
            Result.failure(NameWriteException(0, e.javaClass.simpleName))
        }
    }

    /**
     * True for blank names and for caller-id placeholders such as "Unknown" or
     * "Unknown Caller" that carry no real name.
     */
    internal fun isPlaceholderCallerName(name: String): Boolean {
        // Trims and lowercases with Locale.ROOT so the lookup doesn't depend on the device
        // language; "  Unknown Caller " matches "unknown caller".
        val normalized = name.trim().lowercase(Locale.ROOT)
        return normalized.isBlank() || normalized in PLACEHOLDER_CALLER_NAMES
    }

    internal fun currentSessionToken(): String {
        val token = SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()
        // Uses the token only when it has the expected prefix, is longer than 20 characters and
        // SessionAuthManager recognises it as a cloud session; any other token yields an empty
        // string, so no auth headers are added.
        return if (
            token.startsWith("wc_auth_") &&
            token.length > 20 &&
            SessionAuthManager.isCloudSessionToken(token)
        ) {
            token
        } else {
            ""
        }
    }

    internal fun applySessionAuth(builder: Request.Builder) {
        val token = currentSessionToken()
        if (token.isNotBlank()) {
            // The same token goes in both headers; with no qualifying token, the request is sent
            // without either header.
            builder.header("Authorization", "Bearer $token")
            builder.header("X-App-Token", token)
        }
    }

    /** Makes sure a valid cloud session exists; any failure is ignored. */
    internal suspend fun renewCloudSession() {
        // Exceptions from the renewal are dropped, so callers carry on, and later requests use
        // whatever token currentSessionToken finds at that point.
        runCatching { SessionAuthManager.ensureValidCloudSession() }
    }

    suspend fun updateCallerTagToCloud(phone: String, tag: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            Result.success(Unit)
        }

    /** Sends a spam report for [phone] to the shared directory (action=report_spam). */
    suspend fun pushSpamReportToCloud(
        phone: String,
        callerName: String,
        category: String,
        comment: String,
        reporterName: String
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Unlike a name suggestion, a report is sent once with no retry, and any 200 counts as
            // success whatever the body says.
            try {
                val payload = JSONObject().apply {
                    put("phone", phone)
                    put("caller_name", callerName)
                    put("category", category)
                    put("comment", comment)
                    put("reporter_name", reporterName)
                    put("timestamp", System.currentTimeMillis())
                }
                val builder = Request.Builder()
                    .url("$BASE_URL?action=report_spam")
                    .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                applySessionAuth(builder)
                client.newCall(builder.build()).execute().use { response ->
                    if (response.code != 200) {
                        SafeLog.w("HostingerSync", "pushSpamReportToCloud HTTP ${response.code}")
                        // A non-200 status becomes an IOException that carries only the code; a
                        // thrown exception is passed back as it is.
                        Result.failure(IOException("HTTP ${response.code}"))
                    } else {
                        Result.success(Unit)
                    }
                }
            } catch (e: Exception) {
                SafeLog.w("HostingerSync", "pushSpamReportToCloud failed: ${e.javaClass.simpleName}")
                Result.failure(e)
            }
        }

    suspend fun getCommentsFromCloud(phone: String): List<PhoneCommentEntity> =
        withContext(Dispatchers.IO) {
            // Delegates to fetchCommentsFromCloud; the nested withContext on the same dispatcher
            // adds no extra thread switch.
            fetchCommentsFromCloud(phone)
        }

    /** Reads the shared comments for [phone]; an empty list when none could be loaded. */
    suspend fun fetchCommentsFromCloud(phone: String): List<PhoneCommentEntity> =
        withContext(Dispatchers.IO) {
            try {
                // URL-encoding lets a leading '+' reach the server as %2B instead of being read as
                // a space.
                val builder = Request.Builder()
                    .url("$BASE_URL?action=get_comments&phone=${URLEncoder.encode(phone, "UTF-8")}")
                    .get()
                applySessionAuth(builder)
                client.newCall(builder.build()).execute().use { response ->
                    if (response.code != 200) return@withContext emptyList()
                    val text = response.body?.string()
                    // A non-200 status, an empty body, a missing comments array, malformed JSON or
                    // any exception all end in an empty list, so an empty result stands both for
                    // no comments and for a failed load.
                    if (text.isNullOrBlank()) return@withContext emptyList()
                    val comments = JSONObject(text).optJSONArray("comments") ?: return@withContext emptyList()
                    (0 until comments.length()).map { index ->
                        val item = comments.getJSONObject(index)
                        // Each entity takes the requested phone, not one from the server; missing
                        // fields come back as an empty string or 0 from optString and optLong.
                        PhoneCommentEntity(
                            phone = phone,
                            rating = item.optDouble("rating", 0.0).toFloat(),
                            comment = item.optString("comment"),
                            authorName = item.optString("author_name"),
                            timestamp = item.optLong("timestamp")
                        )
                    }
                }
            } catch (e: Exception) {
                SafeLog.w("HostingerSync", "fetchCommentsFromCloud failed: ${e.javaClass.simpleName}")
                emptyList()
            }
        }

    /**
     * Posts a rating and comment about a phone number. On success it returns the server's new
     * average rating and rating count, or 0.0 and 0 when the reply omits them. A reply without
     * success gives a failure carrying the server message, or "Comment failed".
     */
    suspend fun pushCommentToCloud(
        phone: String,
        rating: Float,
        comment: String,
        authorName: String,
        callerName: String,
        authorPhone: String = ""
    ): Result<Pair<Float, Int>> = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("action", "push_comment")
                put("phone", phone)
                put("rating", rating.toDouble())
                put("comment", comment)
                put("authorName", authorName)
                put("callerName", callerName)
                put("authorPhone", authorPhone)
            }
            val body = payload.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder().url(BASE_URL).post(body).build()
            // The use block closes the response even when reading or parsing the body throws.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                // A missing body becomes an empty string, which JSONObject rejects by throwing, so
                // the catch below reports it as a failure.
                val json = JSONObject(responseBody)
                if (json.optBoolean("success", false)) {
                    Result.success(
                        Pair(
                            json.optDouble("averageRating", 0.0).toFloat(),
                            json.optInt("ratingCount", 0)
                        )
                    )
                } else {
                    Result.failure(Exception(json.optString("message", "Comment failed")))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Asks the server whether a handle is free and returns the pair (available, server message).
     * Phone and email default to empty and are then sent as empty parameters.
     */
    suspend fun checkHandleAvailable(
        context: Context,
        handle: String,
        phone: String = "",
        email: String = ""
    ): Result<Pair<Boolean, String>> = withContext(Dispatchers.IO) {
        try {
            // Each value is URL-encoded as UTF-8 so spaces, & or + cannot split the query; for
            // example "a b&c" becomes "a+b%26c".
            val url = buildString {
                append("${BASE_URL}?action=check_handle")
                append("&handle=").append(URLEncoder.encode(handle, "UTF-8"))
                append("&phone=").append(URLEncoder.encode(phone, "UTF-8"))
                append("&email=").append(URLEncoder.encode(email, "UTF-8"))
            }
            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                val json = JSONObject(responseBody)
                if (json.optBoolean("success", false)) {
                    Result.success(
                        Pair(
                            json.optBoolean("available", false),
                            json.optString("message", "")
                        )
                    )
                } else {
                    Result.failure(Exception(json.optString("message", "Handle check failed")))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * True only when the key exists and holds a non-null value, since a JSON null counts as
     * absent. This lets a caller tell "not sent" apart from "sent as false".
     */
    fun hasSocialVisibilityFlag(profile: JSONObject?, key: String): Boolean =
        profile?.let { it.has(key) && !it.isNull(key) } ?: false

    /**
     * Accepts the several encodings a flag may arrive in. A Boolean is used as is, and a number is
     * truncated to Int and compared with zero. A string is true only for "1" or "true" in any
     * case. So 2.7 gives true, 0.5 gives false and "yes" gives false, and a missing key, null or
     * other type also gives false.
     */
    fun readSocialVisibilityFlag(profile: JSONObject?, key: String): Boolean {
        if (profile == null || !profile.has(key) || profile.isNull(key)) return false
        return when (val value = profile.opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> false
        }
    }

    // Reads an optional SIM flag from the master profile; null when the key is absent or of an unknown type.
    private fun readMasterSimVerifiedFlag(profile: JSONObject, key: String): Boolean? {
        // Uses the same coercion as readSocialVisibilityFlag, except that an unrecognised value
        // type yields null instead of false.
        if (!profile.has(key) || profile.isNull(key)) return null
        return when (val value = profile.opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> null
        }
    }

    /**
     * A readable isSimVerified always wins, even when it is false, while isVerified can only raise
     * the answer to true. For example {"isSimVerified":0,"isVerified":true} gives false,
     * {"isVerified":false} gives null and {"isVerified":"TRUE"} gives true.
     */
    fun readMasterSimVerified(profile: JSONObject?): Boolean? {
        if (profile == null) return null
        readMasterSimVerifiedFlag(profile, "isSimVerified")?.let { return it }
        if (readMasterSimVerifiedFlag(profile, "isVerified") == true) return true
        return null
    }

    /**
     * Maps the three-state flag to the 1/0 form the payload uses. Null stays null so the caller
     * can leave the field out.
     */
    fun simVerifiedFieldValue(known: Boolean?): Int? {
        return when (known) {
            true -> 1
            false -> 0
            null -> null
        }
    }

    /** Reads master-cloud SIM badge for this link (handle+phone/email). null = offline or unknown. */
    suspend fun masterSaysSimVerified(
        handle: String,
        phone: String,
        email: String
    ): Boolean? = withContext(Dispatchers.IO) {
        // Any exception, from the network or from parsing, logs only the exception's class name
        // and returns null, the same as "unknown".
        try {
            val url = buildString {
                append("${BASE_URL}?action=get_social_profile")
                append("&handle=").append(URLEncoder.encode(handle, "UTF-8"))
                append("&phone=").append(URLEncoder.encode(phone, "UTF-8"))
                append("&email=").append(URLEncoder.encode(email, "UTF-8"))
            }
            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                val json = JSONObject(body)
                // Because use is inline, this return exits the whole withContext block, and the
                // response is closed first.
                if (!json.optBoolean("success", false)) return@withContext null
                // A missing or non-object "profile" reaches readMasterSimVerified as null and so
                // yields null.
                readMasterSimVerified(json.optJSONObject("profile"))
            }
        } catch (e: Exception) {
            SafeLog.e("HostingerSync", "masterSaysSimVerified failed: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Wrapper that keeps only the profile URL from the full publish result. Result.map passes
     * failures through unchanged.
     */
    suspend fun publishSocialProfile(
        context: Context,
        handle: String,
        displayName: String,
        headline: String,
        bio: String,
        phone: String,
        email: String = "",
        isSimVerified: Boolean? = null,
        avatarEmoji: String,
        links: List<ProfileLinkItem>,
        photoUrl: String = "",
        coverPhotoUrl: String = "",
        isEmailPublic: Boolean? = null,
        isPhonePublic: Boolean? = null
    ): Result<String> {
        return com.example.data.api.publishSocialProfileWithVisibility(
            context = context,
            handle = handle,
            displayName = displayName,
            headline = headline,
            bio = bio,
            phone = phone,
            email = email,
            isSimVerified = isSimVerified,
            avatarEmoji = avatarEmoji,
            links = links,
            photoUrl = photoUrl,
            coverPhotoUrl = coverPhotoUrl,
            isEmailPublic = isEmailPublic,
            isPhonePublic = isPhonePublic
        ).map { it.profileUrl }
    }

    /**
     * Arguments are reordered for the delegate: context moves from first to last, after the bytes,
     * handle and phone.
     */
    suspend fun uploadProfilePhoto(context: android.content.Context, photoBytes: ByteArray, handle: String, phone: String): Result<String> = withContext(Dispatchers.IO) {
        uploadProfilePhotoIo(photoBytes, handle, phone, context)
    }

    suspend fun deleteProfilePhoto(context: android.content.Context, handle: String = "", phone: String = ""): Result<Boolean> = withContext(Dispatchers.IO) {
        deleteProfilePhotoIo(handle, phone)
    }

    suspend fun uploadCoverPhoto(context: android.content.Context, photoBytes: ByteArray, handle: String = "", phone: String = ""): Result<String> = withContext(Dispatchers.IO) {
        uploadCoverPhoto(photoBytes, handle, phone, context)
    }

    suspend fun deleteCoverPhoto(context: android.content.Context, handle: String = "", phone: String = ""): Result<Boolean> = withContext(Dispatchers.IO) {
        deleteCoverPhotoIo(handle, phone)
    }

    /**
     * Here handle comes before photoBytes in the public signature, but the delegate takes the
     * bytes first and caption before context.
     */
    suspend fun addGalleryPhoto(context: android.content.Context, handle: String, photoBytes: ByteArray, caption: String = "", phone: String = ""): Result<GalleryPhotoItem?> = withContext(Dispatchers.IO) {
        addGalleryPhotoIo(photoBytes, handle, phone, caption, context)
    }

    suspend fun deleteGalleryPhoto(id: Int, handle: String): Result<Boolean> = withContext(Dispatchers.IO) {
        deleteGalleryPhotoIo(id, handle)
    }

    suspend fun fetchMySocialProfile(context: android.content.Context, phone: String = "", email: String = "", handle: String = ""): Result<SocialProfileData?> = withContext(Dispatchers.IO) {
        fetchMySocialProfileIo(phone, email, handle)
    }
    
    // ── Bulk sync ──────────────────────────────────────────────────────────────
    suspend fun syncBulkData(
        callers: List<CallerEntity>,
        comments: List<PhoneCommentEntity>,
        reports: List<SpamReportEntity>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // All three lists go to one call, so a single Result covers the whole batch.
        syncBulkDataIo(callers, comments, reports)
    }

    suspend fun uploadPhonebookBackupDelta(
        deviceId: String,
        ownerPhone: String,
        cursor: String,
        entries: List<PhonebookBackupEntry>,
        deletedKeys: List<String> = emptyList(),
    ): Result<PhonebookBackupAck> = withContext(Dispatchers.IO) {
        // The helper takes its arguments in a different order from this signature (entries,
        // deletedKeys, cursor, deviceId, ownerPhone), so keep the two in step when changing
        // either.
        uploadPhonebookBackupDeltaRequest(
            entries, deletedKeys, cursor, deviceId, ownerPhone,
        )
    }

    /**
     * Looks up the name the community's shared name pool holds for [phone].
     *
     * Returns the name when the pool knows one, otherwise null.
     */
    suspend fun lookupSharedContactName(phone: String): String? =
        (askSharedNamePool(phone) as? SharedNameAnswer.Known)?.name

    /** Asks the shared name pool about one number, on the IO dispatcher. */
    private suspend fun askSharedNamePool(
        phone: String,
        httpClient: OkHttpClient = client,
    ): SharedNameAnswer = withContext(Dispatchers.IO) {
        // The httpClient parameter lets a caller supply a different client; the public lookup
        // always uses the shared one.
        askSharedNameRequest(phone, httpClient)
    }

    /**
     * Ships the queued work to the cloud; the network leg runs on the IO
     * dispatcher.
     */
    suspend fun pushPendingWork(
        context: Context,
        db: WhoCallerDatabase,
        userPrefs: UserPreferencesRepository,
        work: List<PendingWork>,
    ): PushOutcome {
        return withContext(Dispatchers.IO) { com.example.data.api.pushPendingWork(work, context, userPrefs, db) }
    }

    // ── Requests behind the public calls above ─────────────────────────────────

    /**
     * Posts [photoBytes] as the profile photo and gives the address it is served at. Unlike the
     * cover call, a blank body reads as an empty reply and fails with the default message.
     */
    private fun uploadProfilePhotoIo(photoBytes: ByteArray, handle: String, phone: String, context: Context): Result<String> = try {
        val json = JSONObject().apply {
            put("photoBase64", Base64.encodeToString(photoBytes, Base64.NO_WRAP))
            put("handle", handle)
            put("phone", phone)
            put("deviceId", LicenseSecurityManager.getHardwareDeviceId(context))
        }
        val request = Request.Builder()
            .url("$BASE_URL?action=upload_profile_photo")
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            val result = JSONObject((response.body?.string() ?: "").ifBlank { "{}" })
            if (result.optBoolean("success", false)) Result.success(result.optString("photoUrl", ""))
            else Result.failure(Exception(result.optString("error", "Failed to upload profile photo")))
        }
    } catch (e: Exception) {
        SafeLog.e("HostingerSyncService", "uploadProfilePhoto failed", e)
        Result.failure(e)
    }

    private suspend fun deleteProfilePhotoIo(handle: String, phone: String): Result<Boolean> =
        DeleteProfilePhotoRequest(handle, phone).execute()

    private suspend fun deleteCoverPhotoIo(handle: String, phone: String): Result<Boolean> =
        DeleteCoverPhotoRequest(handle, phone).execute()

    private suspend fun deleteGalleryPhotoIo(id: Int, handle: String): Result<Boolean> =
        DeleteGalleryPhotoRequest(id, handle).execute()

    /** Adds one photo to the public gallery; the reply's photo, or null when it sent none. */
    private fun addGalleryPhotoIo(
        photoBytes: ByteArray,
        handle: String,
        phone: String,
        caption: String,
        context: Context,
    ): Result<GalleryPhotoItem?> = try {
        val json = JSONObject().apply {
            put("photoBase64", Base64.encodeToString(photoBytes, Base64.NO_WRAP))
            put("handle", handle)
            put("phone", phone)
            put("caption", caption)
            put("deviceId", LicenseSecurityManager.getHardwareDeviceId(context))
        }
        val request = Request.Builder()
            .url("$BASE_URL?action=add_gallery_photo")
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            val result = JSONObject(response.body?.string() ?: "")
            if (result.optBoolean("success", false)) Result.success(result.optJSONObject("photo")?.let(GalleryPhotoItem::fromJson))
            else Result.failure(Exception(result.optString("error", "Failed to add the photo")))
        }
    } catch (e: Exception) {
        SafeLog.e("HostingerSyncService", "addGalleryPhoto failed", e)
        Result.failure(e)
    }

    private suspend fun fetchMySocialProfileIo(phone: String, email: String, handle: String): Result<SocialProfileData?> =
        fetchMySocialProfile(phone, email, handle)

    private suspend fun syncBulkDataIo(
        callers: List<CallerEntity>,
        comments: List<PhoneCommentEntity>,
        reports: List<SpamReportEntity>,
    ): Result<Unit> = syncBulkDataBlock(callers, comments, reports)

    /**
     * Sends the phone book entries changed since [cursor] and the keys deleted since then; the
     * acknowledgement names what the cloud took and the cursor to send next time.
     */
    private fun uploadPhonebookBackupDeltaRequest(
        entries: List<PhonebookBackupEntry>,
        deletedKeys: List<String>,
        cursor: String,
        deviceId: String,
        ownerPhone: String,
    ): Result<PhonebookBackupAck> = try {
        val json = JSONObject().apply {
            put("deviceId", deviceId)
            put("ownerPhone", ownerPhone)
            put("cursor", cursor)
            put("entries", JSONArray().apply {
                entries.forEach { e ->
                    put(JSONObject().apply {
                        put("contactKey", e.contactKey); put("phone", e.phone); put("name", e.name)
                        put("contentHash", e.contentHash); put("updatedAt", e.updatedAt)
                    })
                }
            })
            put("deletedKeys", JSONArray(deletedKeys))
        }
        val request = Request.Builder()
            .url("$BASE_URL?action=upload_phonebook_backup_delta")
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            val result = JSONObject(response.body?.string() ?: "")
            fun keys(name: String): List<String> =
                result.optJSONArray(name)?.let { arr -> List(arr.length()) { arr.optString(it) } }.orEmpty()
            if (result.optBoolean("success", false)) {
                Result.success(
                    PhonebookBackupAck(
                        acceptedKeys = keys("acceptedKeys"),
                        acceptedDeletedKeys = keys("acceptedDeletedKeys"),
                        cursor = result.optString("cursor", cursor),
                        serverTimestamp = result.optLong("serverTimestamp", 0L),
                    )
                )
            } else {
                Result.failure(Exception(result.optString("error", "The phone book backup was not accepted")))
            }
        }
    } catch (e: Exception) {
        SafeLog.e("HostingerSyncService", "uploadPhonebookBackupDelta failed", e)
        Result.failure(e)
    }

    /** One question to the shared name pool, through the shared-directory lookup. */
    private fun askSharedNameRequest(phone: String, httpClient: OkHttpClient): SharedNameAnswer = try {
        val lookup = com.example.util.ContactLookupHelper.SharedDirectoryLookup
        httpClient.newCall(lookup.buildRequest(phone, lookup.currentSessionToken())).execute().use { response ->
            val answer = lookup.parse(response.body?.string().orEmpty())
            when {
                answer == null -> SharedNameAnswer.Unreachable
                answer.found && answer.name.isNotBlank() -> SharedNameAnswer.Known(answer.name)
                else -> SharedNameAnswer.NotFound
            }
        }
    } catch (e: Exception) {
        SafeLog.w("HostingerSyncService", "The shared name pool could not be asked", e)
        SharedNameAnswer.Unreachable
    }

    /**
     * The device id, phone number and e-mail the cloud knows this account by.
     * The signed-in profile's non-blank values win; otherwise the stored
     * preferences are read, falling back to an empty string.
     */
    private suspend fun cloudAccountIdentity(
        context: Context,
        userPrefs: UserPreferencesRepository,
    ): Triple<String, String, String> {
        val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        val profile = SessionAuthManager.currentUser.value
        // firstOrNull takes only the first value the preferences flow emits, so this read does not
        // keep waiting for later changes.
        val phone = profile?.phoneNumber?.takeUnless { it.isBlank() }
            ?: (userPrefs.getUserProfilePhone().firstOrNull() ?: "")
        val email = profile?.email?.takeUnless { it.isBlank() }
            ?: (userPrefs.getUserProfileEmail().firstOrNull() ?: "")
        return Triple(deviceId, phone, email)
    }

    /**
     * Asks the cloud for the user's own saved profile backup.
     *
     * Never throws on a failed request: an unreadable answer maps to
     * Unreachable, the cloud's "No cloud backup" answer to Absent.
     */
    suspend fun readCloudPersonalBackup(
        context: Context,
        userPrefs: UserPreferencesRepository,
    ): CloudPersonalBackup = withContext(Dispatchers.IO) {
        try {
            val (deviceId, userPhone, userEmail) = cloudAccountIdentity(context, userPrefs)
            // Read before the request because it both decides whether a part may be asked for and
            // is the base that a part is merged into.
            val storedCopy = LocalProfileBackupManager.readStoredCloudBackup(context.applicationContext)
            // If the watermark is 3 hours old and a stored copy exists, the watermark is sent as
            // since. If it is 25 hours old, in the future, or there is no stored copy, zero is
            // sent and the cloud returns the full copy.
            val sinceMs = cloudRestorePartSinceMs(
                LocalProfileBackupManager.cloudRestoreWatermarkMs(context.applicationContext),
                // A part can only be folded into a copy this phone holds.
                storedCopy != null,
            )
            val payload = JSONObject().apply {
                put("deviceId", deviceId)
                put("userPhone", userPhone)
                put("userEmail", userEmail)
                // Ask only for what changed since the watermark; the cloud
                // answers `partial: true` for such a part.
                if (sinceMs > 0L) put("since", sinceMs)
            }
            val request = Request.Builder()
                .url("$BASE_URL?action=restore_profile_data")
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            // Session auth is added to the builder, so this call must stay before build().
            applySessionAuth(request)
            // use closes the response on every path, including the early returns inside it. The
            // body is read before the status check, so it is read even for a failed reply.
            client.newCall(request.build()).execute().use { response ->
                val bodyText = response.body?.string()
                if (!response.isSuccessful) return@withContext CloudPersonalBackup.Unreachable
                // A missing body becomes an empty string, which JSONObject rejects, so it ends as
                // Unreachable.
                val root = runCatching { JSONObject(bodyText ?: "") }.getOrNull()
                    ?: return@withContext CloudPersonalBackup.Unreachable
                val backup = when {
                    // Only an error text containing "No cloud backup", in any letter case, counts
                    // as Absent; every other failure counts as Unreachable.
                    !root.optBoolean("success") -> {
                        val error = root.optString("error", "")
                        // The cloud's own answer that nothing was ever saved.
                        if (error.contains("No cloud backup", ignoreCase = true)) {
                            CloudPersonalBackup.Absent
                        } else {
                            CloudPersonalBackup.Unreachable
                        }
                    }
                    // A profile synthesised from the social profile is not the
                    // user's own saved data.
                    root.optBoolean("isSynthesizedFromSocialProfile") -> CloudPersonalBackup.Absent
                    else -> {
                        // backupData may arrive as a nested object or as a JSON string. Any other
                        // type, or a string that cannot be parsed, gives an empty object that is
                        // still reported as Found.
                        val data = root.opt("backupData")
                        val json = when (data) {
                            is JSONObject -> data
                            is String -> runCatching { JSONObject(data) }.getOrNull() ?: JSONObject()
                            else -> JSONObject()
                        }
                        // A part is folded into the stored full copy; without
                        // one it cannot be read as a whole backup.
                        val backupData = if (!root.optBoolean("partial")) json
                        else {
                            when {
                                // This return leaves the whole function, so the watermark is not
                                // moved forward and the next read asks again from the same point.
                                storedCopy == null -> {
                                    SafeLog.w("HostingerSync", "The account's copy could not be read: the cloud sent only a part, and this phone holds no copy to fold it into")
                                    return@withContext CloudPersonalBackup.Unreachable
                                }
                                else -> LocalProfileBackupManager.mergeCloudBackupDelta(storedCopy, json)
                            }
                        }
                        // Remember the `updatedAt` this answer carried, so a
                        // later read asks only for what changed after it.
                        val answeredAtMs = root.optLong("updatedAt", 0L)
                        // A full reply moves the watermark forward too. A reply without a positive
                        // updatedAt leaves the old watermark in place.
                        if (answeredAtMs > 0L) LocalProfileBackupManager.setCloudRestoreWatermarkMs(context.applicationContext, answeredAtMs)
                        CloudPersonalBackup.Found(backupData)
                    }
                }
                backup
            }
        } catch (e: Exception) {
            // Catches network errors and failures thrown by the helpers above. Only the
            // exception's class name is logged, never its message.
            SafeLog.w("HostingerSync", "The account's copy could not be read: ${e.javaClass.simpleName}")
            CloudPersonalBackup.Unreachable
        }
    }

    /**
     * Where the "send only what changed since X" read starts. Zero means
     * "no part: read in full". A part is only asked for when this phone holds
     * a stored copy and the watermark is less than a day old.
     */
    private fun cloudRestorePartSinceMs(watermarkMs: Long, holdsStoredCopy: Boolean): Long =
        if (watermarkMs > 0L && holdsStoredCopy && System.currentTimeMillis() - watermarkMs in 0 until 24L * 60 * 60 * 1000) watermarkMs else 0L

    /**
     * Uploads a delta personal-backup payload (`incrementalDelta=true`) to the
     * server's profile backup. Returns whether the server reported success.
     */
    suspend fun writeCloudPersonalBackup(
        context: Context,
        userPrefs: UserPreferencesRepository,
        data: JSONObject
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val (deviceId, userPhone, userEmail) = cloudAccountIdentity(context, userPrefs)

            val bodyJson = JSONObject().apply {
                put("deviceId", deviceId)
                put("userPhone", userPhone)
                put("userEmail", userEmail)
                // payloadHash is the SHA-256 of the delta itself.
                put("payloadHash", sha256Hex(data.toString()))
                put("incrementalDelta", true)
                put("backupData", data)
            }

            val requestBody = bodyJson.toString().toRequestBody(JSON_MEDIA_TYPE)
            val builder = Request.Builder()
                .url("$BASE_URL?action=backup_profile_data")
                .post(requestBody)
            // This runs on the builder before build() is called below, so whatever it sets is
            // carried by the request that is sent.
            applySessionAuth(builder)

            // execute() blocks the calling thread. use closes the response on every path,
            // including the early return@use false.
            client.newCall(builder.build()).execute().use { response ->
                val bodyString = response.body?.string()
                if (!response.isSuccessful) {
                    SafeLog.w("HostingerSync", "The waiting changes HTTP ${response.code}")
                    return@use false
                }
                // An empty or non-JSON body parses to null, which yields false instead of an
                // exception.
                val json = runCatching { JSONObject(bodyString ?: "") }.getOrNull()
                json?.optBoolean("success", false) ?: false
            }
        } catch (e: Exception) {
            SafeLog.w("HostingerSync", "The waiting changes could not be written: ${e.javaClass.simpleName}")
            // Any exception, network errors included, ends as false, and only the exception's
            // class name is logged.
            false
        }
    }

    private fun sha256Hex(value: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            // Each byte is printed as two lowercase hex digits, so the 32-byte digest becomes 64
            // characters. For example, the byte -1 prints as "ff".
            digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Applies each [PendingWork] item to a copy of [base] and returns the
     * merged payload.
     */
    suspend fun applyPendingWork(
        base: JSONObject,
        work: List<PendingWork>,
        db: WhoCallerDatabase
    ): JSONObject {
        // Round-tripping through a string gives a deep copy, so nothing below changes base.
        val merged = JSONObject(base.toString())

        // Each collection is fetched, or created and attached to merged. The helpers edit these
        // same references, so their changes appear in the returned object.
        val favorites = merged.optJSONArray("favorites")
            ?: JSONArray().also { merged.put("favorites", it) }
        val taggedCallers = merged.optJSONArray("taggedCallers")
            ?: JSONArray().also { merged.put("taggedCallers", it) }
        val favoriteCategories = merged.optJSONObject("favoriteCategories")
            ?: JSONObject().also { merged.put("favoriteCategories", it) }
        val customTags = merged.optJSONArray("customTags")
            ?: JSONArray().also { merged.put("customTags", it) }

        // Items apply in list order, so a later item for a key overrides an earlier one. For
        // example, FAVOURITE "1" followed by "0" for the same key leaves no entry.
        for (item in work) {
            when (item.kind) {
                PendingWorkKind.FAVOURITE -> applyFavourite(favorites, item, db)
                PendingWorkKind.FAVOURITE_CATEGORY -> applyFavouriteCategory(favoriteCategories, item)
                PendingWorkKind.CONTACT_LABEL -> applyContactLabel(taggedCallers, favorites, item, db)
                PendingWorkKind.LABEL_LIST -> applyLabelList(customTags, item)
            }
        }

        return merged
    }

    private suspend fun applyFavourite(
        favorites: JSONArray,
        item: PendingWork,
        db: WhoCallerDatabase
    ) {
        // Only the exact value "1" favourites a contact. Every other value unfavourites it.
        val shouldFavorite = item.value == "1"
        val index = indexOfPerson(favorites, item.key)
        if (!shouldFavorite) {
            // Unfavouriting drops the entry from the payload.
            if (index >= 0) favorites.remove(index)
            return
        }

        // When no caller row exists, a new entry falls back to the key as its phone and to default
        // values.
        val caller = db.callerDao().getCallerByPhone(item.key)
        if (index >= 0) {
            // If the matched slot is not an object, the item is skipped silently.
            val favorite = favorites.optJSONObject(index) ?: return
            favorite.put("isFavorite", true)
            // Refresh the entry from the local caller row.
            if (caller != null) {
                favorite.put("phone", caller.phone)
                favorite.put("name", caller.name)
                favorite.put("tag", caller.tag)
                favorite.put("notes", caller.notes)
                favorite.put("rating", caller.rating)
                favorite.put("ratingsCount", caller.ratingsCount)
            }
        } else {
            favorites.put(JSONObject().apply {
                put("phone", caller?.phone ?: item.key)
                put("name", caller?.name ?: "")
                put("tag", caller?.tag ?: "")
                put("isFavorite", true)
                put("notes", caller?.notes ?: "")
                put("rating", caller?.rating ?: 0.0f)
                put("ratingsCount", caller?.ratingsCount ?: 0)
            })
        }
    }

    private fun applyFavouriteCategory(categories: JSONObject, item: PendingWork) {
        val newValue = item.value.trim()
        // A blank value is ignored, so this path cannot clear a category.
        if (newValue.isEmpty()) return
        // Existing keys may be formatted differently for the same contact, so
        // match them by their canonical key.
        val existingKey = categories.keys().asSequence().firstOrNull {
            ContactKeyRules.canonicalKey(it) == item.key
        }
        if (existingKey != null) {
            categories.put(existingKey, newValue)
        } else {
            // No existing entry for this contact.
            categories.put(item.key, newValue)
        }
    }

    private suspend fun applyContactLabel(
        taggedCallers: JSONArray,
        favorites: JSONArray,
        item: PendingWork,
        db: WhoCallerDatabase
    ) {
        // Empty labels are ignored.
        val newValue = item.value.trim()
        if (newValue.isEmpty()) return
        val caller = db.callerDao().getCallerByPhone(item.key)
        val tagIndex = indexOfPerson(taggedCallers, item.key)
        if (tagIndex >= 0) {
            // For an existing entry only tag and, when a caller row exists, phone are refreshed.
            // Name, notes and rating stay unchanged.
            val taggedCaller = taggedCallers.optJSONObject(tagIndex) ?: return
            taggedCaller.put("tag", newValue)
            if (caller != null) taggedCaller.put("phone", caller.phone)
        } else {
            taggedCallers.put(JSONObject().apply {
                put("phone", caller?.phone ?: item.key)
                put("name", caller?.name ?: "")
                put("tag", newValue)
                put("notes", caller?.notes ?: "")
                // A new entry copies the favourite and blocked flags from the caller row, or uses
                // false when there is no row.
                put("isFavorite", caller?.isFavorite ?: false)
                put("isBlocked", caller?.isBlocked ?: false)
                put("rating", caller?.rating ?: 0.0f)
                put("ratingsCount", caller?.ratingsCount ?: 0)
            })
        }

        // Also carry the new label into the favourites entry if it exists.
        val favIndex = indexOfPerson(favorites, item.key)
        if (favIndex >= 0) {
            // Only an existing favourite gets the label. No favourite entry is created here.
            val favorite = favorites.optJSONObject(favIndex)
            favorite?.put("tag", newValue)
        }
    }

    private data class DirectoryVerdict(
        val isSpam: Boolean,
        val categoryName: String?,
        val categoryId: String?,
        val score: Int,
        val cacheTtlSeconds: Long?,
        val stamp: String
    )

    data class CloudSyncRatingsResult(
        val callers: List<CallerEntity>,
        val comments: List<PhoneCommentEntity>
    )

    /**
     * Apply one label change to a current list. The trimmed value is added only
     * when no entry matches it (case-insensitively); an empty value removes the
     * matching entry.
     */
    private fun applyLabelList(customTags: JSONArray, item: PendingWork) {
        val label = item.value.trim()
        /**
         * indexOfLabel ignores case, so a pending "VIP" is not added when the list already holds
         * "vip".
         */
        val index = indexOfLabel(customTags, label)
        if (label.isEmpty()) {
            if (index >= 0) {
                customTags.remove(index)
            }
        } else if (index < 0) {
            customTags.put(label)
        }
    }

    /**
     * Returns the position of the first object whose phone field, after
     * ContactKeyRules.canonicalKey, equals key, or -1 if none does. Key is compared as given, so
     * it must already be canonical to match. Elements that are not objects are skipped.
     */
    private fun indexOfPerson(list: JSONArray, key: String): Int {
        if (key.isEmpty()) return -1
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            if (ContactKeyRules.canonicalKey(item.optString("phone", "")) == key) return i
        }
        return -1
    }

    private fun indexOfLabel(list: JSONArray, label: String): Int {
        // An empty label returns -1 at once without scanning, so it never locates an entry.
        if (label.isEmpty()) return -1
        for (i in 0 until list.length()) {
            if (list.optString(i, "").equals(label, ignoreCase = true)) return i
        }
        return -1
    }

    /**
     * Outcome of reading this phone's personal backup from the cloud: no backup
     * exists, a backup was found, or the cloud could not be reached.
     */
    sealed interface CloudPersonalBackup {
        object Absent : CloudPersonalBackup

        data class Found(val data: JSONObject) : CloudPersonalBackup

        object Unreachable : CloudPersonalBackup
    }

    data class GalleryPhotoItem(
        val id: Int,
        val handle: String,
        val photoUrl: String,
        val caption: String,
        val createdAt: Long
    ) {
        /**
         * Writes the same five keys that fromJson reads, so a round trip keeps every field.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id); put("handle", handle); put("photoUrl", photoUrl)
            put("caption", caption); put("createdAt", createdAt)
        }

        companion object {
            /**
             * Missing or mistyped keys fall back to 0 or an empty string instead of failing.
             */
            fun fromJson(json: JSONObject): GalleryPhotoItem = GalleryPhotoItem(
                id = json.optInt("id", 0),
                handle = json.optString("handle", ""),
                photoUrl = json.optString("photoUrl", ""),
                caption = json.optString("caption", ""),
                createdAt = json.optLong("createdAt", 0)
            )

            fun listToJson(list: List<GalleryPhotoItem>): String {
                val arr = JSONArray()
                list.forEach { arr.put(it.toJson()) }
                return arr.toString()
            }

            /**
             * Blank text yields an empty list without trying to parse it.
             */
            fun listFromJson(jsonStr: String): List<GalleryPhotoItem> {
                if (jsonStr.isBlank()) return emptyList()
                // getJSONObject throws on any element that is not an object. The catch then
                // discards the whole list, including items already read, rather than returning a
                // partial result.
                return try {
                    val arr = JSONArray(jsonStr)
                    val list = mutableListOf<GalleryPhotoItem>()
                    for (i in 0 until arr.length()) {
                        list.add(fromJson(arr.getJSONObject(i)))
                    }
                    list
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }
    }

    data class PhonebookBackupAck(
        val acceptedKeys: List<String>,
        val acceptedDeletedKeys: List<String>,
        val cursor: String,
        val serverTimestamp: Long
    )

    /**
     * Only coverPhotoUrl and the three Boolean flags have defaults (empty string and false), so
     * callers may omit those and must pass every other field.
     */
    data class SocialProfileData(
        val handle: String,
        val displayName: String,
        val headline: String,
        val bio: String,
        val phone: String,
        val email: String,
        val photoUrl: String,
        val coverPhotoUrl: String = "",
        val avatarEmoji: String,
        val isVerified: Boolean,
        val links: List<ProfileLinkItem>,
        val isEmailPublic: Boolean = false,
        val isPhonePublic: Boolean = false,
        val knowsVisibilityFlags: Boolean = false
    )

    /**
     * Only profileUrl is required; the Boolean? fields default to null, which keeps an unreported
     * value distinct from false.
     */
    data class SocialProfilePublishResult(
        val profileUrl: String,
        val contactVisibilityStored: Boolean? = null,
        val isEmailPublic: Boolean? = null,
        val isPhonePublic: Boolean? = null
    )

    data class PhonebookBackupEntry(
        val contactKey: String,
        val phone: String,
        val name: String,
        val contentHash: String,
        val updatedAt: Long
    )

    /**
     * Being sealed, a when over Known, NotFound and Unreachable is exhaustive without an else
     * branch.
     */
    private sealed interface SharedNameAnswer {
        data class Known(val name: String) : SharedNameAnswer
        object NotFound : SharedNameAnswer
        object Unreachable : SharedNameAnswer
    }
}
