/*
 * Looks up a caller by phone number in a remote directory and builds a CallerEntity from its
 * answer, with a shared-name pool as a fallback. askTheCloud cleans the number, posts it to the
 * directory and, when there is no usable caller record, asks the pool only while the lookup is
 * still fast, then records a confirmed miss. readDirectoryVerdict and readDirectoryReviews turn
 * the caller JSON into spam fields and rating rows. Parsed reviews are kept in a bounded in-memory
 * map keyed by person key, written by holdDirectoryReviews and read through directoryReviewsFor.
 */
package com.example.data.api

import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity
import com.example.util.CallPathClient
import com.example.util.CallerProtectionRules
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.ReviewScores
import com.example.util.SafeLog
import com.example.util.SpamCategoryTaxonomy
import com.example.util.VerdictStamp
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedHashMap

object HostingerSyncService {
    /** A reused client for cloud lookups. */
    private val callPathClient = CallPathClient.client

    /**
     * Every POST body here is serialized as UTF-8 JSON.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    private suspend fun askTheCloud(phone: String): CallerEntity? {
        // Ask the cloud directory first; fall back to the shared-name pool when it has no record.
        return try {
            // Start time for the 2000 ms budget that decides whether the shared-name pool may
            // still be asked.
            val _lookupStart = System.currentTimeMillis()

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
                                    phoneNumber = callerJson.optString("phone", cleanPhone),
                                    name = name,
                                    isSpam = directoryVerdict.isSpam,
                                    spamCategory = directoryVerdict.categoryName,
                                    spamCount = callerJson.optInt("spamCount", 0),
                                    isVerified = callerJson.optBoolean("isVerified", false),
                                    tag = callerJson.optString("tag", "Unknown"),
                                    location = callerJson.optString("location", "India"),
                                    carrier = callerJson.optString("carrier", "Mobile Network"),
                                    averageRating = reviewScore.rating,
                                    totalRatingsCount = reviewScore.count,
                                    spamScore = directoryVerdict.score,
                                    spamCategoryId = directoryVerdict.categoryId,
                                    lastCommunitySyncVersion = directoryVerdict.stamp,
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
            val fastPass = System.currentTimeMillis() - _lookupStart < 2000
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
                return CallerEntity(phoneNumber = cleanPhone, name = rioOnlyName)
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
                    phoneNumber = PhoneNumberNormalizer.normalize(owner)
                        .ifBlank { CallerProtectionRules.personKey(owner) }
                        .ifBlank { PhoneNumberNormalizer.normalize(phone) }
                        .ifBlank { CallerProtectionRules.personKey(phone) }
                        .ifBlank { owner },
                    rating = rating,
                    commentText = comment.optString("comment", comment.optString("comment_text", "")),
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

    /**
     * The third argument sets access order, so every get or put moves that key to the end, and the
     * first key is the least recently used.
     */
    private val heldDirectoryReviews = LinkedHashMap<String, List<PhoneCommentEntity>>(
        16,
        0.75f,
        true
    )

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
}
