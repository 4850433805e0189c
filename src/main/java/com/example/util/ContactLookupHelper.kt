/*
 * Resolves a caller's display data for a phone number by trying sources from cheapest to slowest:
 * a fast name cache, then the in-memory resolved-caller cache, then a phonebook lookup and a
 * call-record read run in parallel. It also runs a background phonebook-membership warm that
 * always clears its scheduled flag, and orders phonebook scan rows by sort name.
 */
package com.example.util

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.comparisons.compareValues
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

object ContactLookupHelper {
    private suspend fun resolveCallerLocallyBody(context: Context, phoneNumber: String): ResolvedCaller {
        rememberApplicationContext(context)

        val cleanPhone = NON_DIGIT_PLUS_REGEX.replace(phoneNumber, "")
        val normalizedKey = PhoneNumberNormalizer.normalize(phoneNumber)
        // If the number is empty once cleaned, an unsaved "Unknown" result is returned without any
        // lookup.
        if (cleanPhone.isBlank()) {
            return ResolvedCaller("Unknown", phoneNumber, false, false, 0f, 0)
        }

        val fastName = FastCacheManager.getFastName(phoneNumber)
        if (!fastName.isNullOrBlank() && !fastName.equals("Unknown", ignoreCase = true)) {
            return ResolvedCaller(fastName, phoneNumber, true, false, 0f, 0, "Saved Contact")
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
            cleanPhone = cleanPhone,
            contactNameHint = resolvedName,
            phoneIsContactHint = isSaved,
            isSpam = callRecord.isSpam,
            rating = callRecord.rating,
            ratingsCount = callRecord.ratingsCount,
            location = location,
            carrier = callRecord.carrier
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

    /*
     * Resolves a phone number to a caller answer from local sources and keeps several in-memory and
     * phonebook indexes in step with the device contacts. resolveCallerLocally reads the live
     * phonebook name, checks the byte-bounded resolved-caller cache and drops stale contact entries,
     * then merges the local database record into a ResolvedCaller. searchLivePhonebook queries
     * ContactsContract for the search UI, and can refine a remembered complete digit scan in memory
     * instead of querying again. A last-10-digit membership set is built once, grown by later reads,
     * and marked stale by a ContentObserver when contacts change. SharedDirectoryLookup builds, sends
     * and parses the cloud lookup request, and applyDirectoryAnswer filters what it returns.
     */

    /**
     * Log tag used by most warnings here; some later calls pass the same text as a literal.
     */
    private const val SAFELOG_TAG = "ContactLookupHelper"

    /**
     * Byte budgets for the three LRU caches below: 2 MiB, 2 MiB and 1 MiB, as estimated by each
     * cache's weigher and not measured.
     */
    private const val LIVE_SEARCH_BYTES = 2L * 1024L * 1024L

    private const val NUMERIC_SCAN_BYTES = 2L * 1024L * 1024L

    private const val RESOLVED_CALLER_BYTES = 1L * 1024L * 1024L

    /**
     * Caps how many rows the LIKE fallback in searchLivePhonebook copies out of its cursor before
     * sorting.
     */
    private const val FALLBACK_ROW_LIMIT = 1_000

    /**
     * Most filter-URI rows kept for the numeric scan cache. A scan with more matching rows than
     * this is never remembered.
     */
    private const val SCAN_ROW_LIMIT = 64

    /** Default number of PhoneLookup rows inspected by [scanPhoneLookupName]. */
    private const val PHONEBOOK_ROW_SCAN_LIMIT = 64

    private val INVALID_CONTACT_NAMES: Set<String> = setOf(
        "unknown", "unknown number", "unknown caller",
        "mobile", "mobile number", "cell", "cellular",
        "home", "work", "main", "other", "landline",
        "verified user", "verified caller", "verified contact"
    )

    /**
     * Resolved answers keyed by cleanPhone. The weigher counts two bytes per character plus 96
     * bytes of overhead. For example, key "5550100" (7 chars) with name "Ann" and phone "5550100"
     * weighs 14 + 6 + 14 + 96 = 130.
     */
    private val fastCallerCache = ByteBoundedLruCache<String, ResolvedCaller>(
        RESOLVED_CALLER_BYTES,
        { key, value ->
            (key.length.toLong() shl 1) +
                (value.name.length.toLong() shl 1) +
                (value.phone.length.toLong() shl 1) +
                96L
        }
    )

    /**
     * Search results keyed by "lowercased query|maxResults", weighed at 320 bytes per returned
     * entity plus the key's characters.
     */
    private val livePhonebookSearchCache = ByteBoundedLruCache<String, List<CallerEntity>>(
        LIVE_SEARCH_BYTES,
        { key, value -> (key.length.toLong() shl 1) + value.size * 320L }
    )

    /** Strips everything except digits and '+'. */
    private val NON_DIGIT_PLUS_REGEX = Regex("[^\\d+]")

    /**
     * Removes every non-digit, including '+', unlike NON_DIGIT_PLUS_REGEX.
     */
    private val DIGITS_ONLY_REGEX = Regex("[^0-9]")

    /**
     * Complete filter-URI scans for digit-only queries, keyed by the digit prefix they were
     * read for, so a longer query with the same prefix can be refined in memory.
     */
    private val numericScanCache = ByteBoundedLruCache<String, PhonebookScan>(
        NUMERIC_SCAN_BYTES,
        { key, value -> (key.length.toLong() shl 1) + value.rows.size * 160L }
    )

    /** Drops every in-memory lookup cache. */
    fun clearCache() {
        // Clearing all three caches forces later searches and resolutions back to the provider and
        // database. The membership index is not touched here.
        fastCallerCache.evictAll()
        livePhonebookSearchCache.evictAll()
        numericScanCache.evictAll()
    }

    /** Removes every known spelling of [phone] from the resolved-caller cache. */
    fun invalidateResolvedCaller(phone: String) {
        // A LinkedHashSet drops duplicates shared by the two spelling sources, so each spelling is
        // removed only once, in first-seen order.
        val spellings = LinkedHashSet<String>()
        spellings += ContactForgetting.spellings(phone)
        spellings += PhoneNumberNormalizer.getVariations(phone)
        spellings.forEach(::dropResolvedCaller)
    }

    /**
     * Removes both the trimmed spelling and its normalized form, because resolveCallerLocally keys
     * by digits-and-plus text that may match either. A blank spelling is ignored.
     */
    private fun dropResolvedCaller(spelling: String) {
        val trimmed = spelling.trim()
        if (trimmed.isEmpty()) return
        fastCallerCache.remove(trimmed)
        val normalized = PhoneNumberNormalizer.normalize(trimmed)
        if (normalized.isNotBlank() && normalized != trimmed) {
            fastCallerCache.remove(normalized)
        }
    }

    /**
     * Stale-entry detector: a cached contact answer with no live phonebook name whose number
     * is missing from the phonebook-membership index. Only a READY index can condemn a
     * number; a blank membership key counts as missing.
     */
    private fun isGhostAnswer(
        cached: ResolvedCaller,
        rawPhone: String,
        liveName: String?,
    ): Boolean {
        // Only contact answers can go stale this way, so a cached non-contact answer is always
        // kept.
        if (!cached.isContact) return false
        // A usable live name means the phonebook still knows the number, so the cached answer
        // stands. A live "Unknown" is treated as no name.
        if (!liveName.isNullOrBlank() && !liveName.equals("Unknown", ignoreCase = true)) {
            return false
        }
        // Before the index is built, missing keys prove nothing, so a cached answer is kept rather
        // than discarded.
        if (!phonebookMembershipReady) return false
        // Example: cached isContact=true, no live name, index ready, and key "5550102030" not in
        // the set, so the answer is ghost and resolveCallerLocally drops and rebuilds it.
        val key = phonebookMembershipKey(rawPhone)
        return key.isBlank() || key !in phonebookMembership
    }

    /** Keeps the application context so background work can reach it later. */
    @Volatile
    private var rememberedApplicationContext: Context? = null

    /**
     * Stores applicationContext when it is non-null, otherwise the given context. Any failure is
     * logged, and the previous value stays.
     */
    fun rememberApplicationContext(context: Context) {
        try {
            rememberedApplicationContext = context.applicationContext ?: context
        } catch (throwable: Throwable) {
            SafeLog.w(SAFELOG_TAG, "The app context could not be remembered", throwable)
        }
    }

    /**
     * Null until rememberApplicationContext has succeeded at least once.
     */
    fun applicationContextOrNull(): Context? = rememberedApplicationContext

    /**
     * A human contact name: not blank, not a placeholder label, not the number itself,
     * and containing at least one letter.
     */
    private fun isValidContactName(name: String?, rawPhone: String): Boolean {
        // Checked in order: blank, exact placeholder labels such as "home", any "verified user…"
        // prefix, the number written as a name, and finally at least one letter. "Dr. 5" passes,
        // while "12345" fails on the last check.
        if (name.isNullOrBlank()) return false
        val lower = name.trim().lowercase(Locale.ROOT)
        if (lower in INVALID_CONTACT_NAMES) return false
        if (lower.startsWith("verified user")) return false
        if (PhoneNumberNormalizer.isSameNumber(name, rawPhone)) return false
        return name.any { it.isLetter() }
    }

    /**
     * Public wrapper with the same rules, for callers outside this object.
     */
    fun isUsableCallerName(name: String?, rawPhone: String): Boolean =
        isValidContactName(name, rawPhone)

    /**
     * Scans up to [maxRows] PhoneLookup rows for [number] and returns the first usable name
     * that belongs to [rawPhone], or null.
     */
    internal fun scanPhoneLookupName(
        context: Context,
        rawPhone: String,
        number: String,
        maxRows: Int = PHONEBOOK_ROW_SCAN_LIMIT,
    ): String? = try {
        // PhoneLookup filter URI, so the provider does its own number matching. Each row is then
        // checked again by nameBelongsTo before its name is accepted.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val projection = arrayOf(
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.NUMBER,
        )
        // A null cursor gives null. `use` closes the cursor on every return path, including the
        // early return of a match.
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            val nameColumn = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
            val numberColumn = cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER)
            // The count stops the scan after maxRows rows even when no name qualified, which
            // bounds the work for a number that matches many contacts.
            var scanned = 0
            while (cursor.moveToNext() && scanned < maxRows) {
                scanned++
                val rowName = if (nameColumn >= 0) cursor.getString(nameColumn) else null
                val rowNumber = if (numberColumn >= 0) cursor.getString(numberColumn) else null
                val cleanRowName = PhoneNumberNormalizer.cleanCallerName(rowName)
                // A row is taken only if all three hold: the name belongs to this number, it is a
                // real contact name, and CallerNameRules still yields a non-blank display name for
                // it.
                if (
                    nameBelongsTo(rawPhone, cleanRowName, rowNumber) &&
                        isValidContactName(cleanRowName, rawPhone) &&
                        CallerNameRules.displayName(cleanRowName, rawPhone).isNotBlank()
                ) {
                    // Returns the cleaned name, trimmed, from the first qualifying row. Later rows
                    // are not examined.
                    return@use cleanRowName.trim()
                }
            }
            null
        }
    } catch (e: Exception) {
        // Provider errors, such as a missing permission, are logged and turned into null so
        // callers fall through to other sources.
        SafeLog.w(SAFELOG_TAG, "PhoneLookup query warning: ${e.message}")
        null
    }

    /**
     * The single answer shape cached in fastCallerCache and returned by the resolvers. Rating 0
     * means no rating, and the defaults "Mobile" and "Cellular" are used when no record supplies
     * location or carrier.
     */
    data class ResolvedCaller(
        val name: String,
        val phone: String,
        val isContact: Boolean,
        val isSpam: Boolean = false,
        val rating: Float = 0f,
        val ratingsCount: Int = 0,
        val location: String = "Mobile",
        val carrier: String = "Cellular"
    )

    /**
     * Result of a single lookup against the shared cloud phone-number directory.
     *
     * `found == false` means the number is **not** in the directory; `found == true`
     * carries the shared display name, spam flag and community rating.
     */
    data class SharedDirectoryAnswer(
        val found: Boolean,
        val name: String,
        val isSpam: Boolean,
        val rating: Float,
        val ratingsCount: Int,
    )

    /** The name, spam flag, rating and rating count accepted from a shared-directory answer. */
    data class DirectoryOffer(
        val name: String,
        val isSpam: Boolean,
        val rating: Float,
        val ratingsCount: Int,
    )

    /**
     * Transport + parser for the shared-directory phone-number lookup
     * `POST {AppConfig.cloudApiUrl}?action=lookup_contact_name`.
     */
    object SharedDirectoryLookup {
        /**
         * UTF-8 JSON media type for the POST body, parsed once and reused for every request.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        const val ACTION = "lookup_contact_name"

        /** Full action URL. */
        fun actionUrl(): String = "${AppConfig.cloudApiUrl}?action=$ACTION"

        /** The bearer token to send, or `""` when there is no usable session. */
        fun currentSessionToken(): String {
            // Reads the current signed-in profile. A null profile or token becomes "", which then
            // fails the usability check.
            val profile = SessionAuthManager.currentUser.value
            val token = profile?.authToken?.trim().orEmpty()
            return if (isUsableSessionToken(token)) token else ""
        }

        /**
         * Requires both the `wc_auth_` marker and the cloud-token shape, so a local-only
         * token is never accepted as a remote credential.
         */
        fun isUsableSessionToken(token: String): Boolean =
            token.startsWith("wc_auth_") &&
                token.length > 20 &&
                SessionAuthManager.isCloudSessionToken(token)

        /** The JSON body for a phone-number lookup. */
        @Throws(JSONException::class)
        fun bodyJson(phone: String): String =
            JSONObject().apply { put("phone", phone) }.toString()

        /**
         * Build the POST request, attaching the session token as `Authorization: Bearer`
         * and `X-App-Token` headers when one is available.
         */
        @Throws(JSONException::class)
        fun buildRequest(phone: String, token: String): Request {
            // The URL is read from AppConfig on every call, so a changed cloud URL takes effect on
            // the next request.
            val body = bodyJson(phone).toRequestBody(JSON_MEDIA_TYPE)
            val builder = Request.Builder().url(actionUrl()).post(body)
            // With no usable token the request is still sent, just without either auth header.
            if (token.isNotBlank()) {
                builder.header("Authorization", "Bearer $token")
                builder.header("X-App-Token", token)
            }
            return builder.build()
        }

        /**
         * Parse a raw response body into a [SharedDirectoryAnswer], or `null`
         * when the body is unparseable JSON or `success` is not true.
         */
        fun parse(body: String): SharedDirectoryAnswer? {
            // A body that is not a JSON object gives null rather than an exception.
            val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
            // Missing fields fall back to defaults, so a success-only body parses as found=false
            // with an empty name and zero rating.
            if (!root.optBoolean("success", false)) return null
            return SharedDirectoryAnswer(
                found = root.optBoolean("found", false),
                name = root.optString("name", "").trim(),
                isSpam = root.optBoolean("is_spam", false),
                rating = root.optDouble("rating", 0.0).toFloat(),
                ratingsCount = root.optInt("ratings_count", 0),
            )
        }

        /**
         * Ask the shared directory about [phone]. Returns the parsed answer, or `null` on
         * an HTTP error, an empty body, an unusable payload or an I/O failure.
         */
        suspend fun ask(
            phone: String,
            httpClient: OkHttpClient = AppConfig.buildPinnedClient(),
        ): SharedDirectoryAnswer? = withContext(Dispatchers.IO) {
            // The default httpClient expression is evaluated again on each call that omits it. Any
            // exception during build, execute or parse becomes null through runCatching.
            runCatching {
                // The token is read at call time, so a sign-in or sign-out between calls changes
                // the headers.
                httpClient.newCall(buildRequest(phone, currentSessionToken()))
                    .execute()
                    .use { response ->
                        if (!response.isSuccessful) return@runCatching null
                        // A null or blank body yields null before parsing, so parse only ever sees
                        // non-empty text.
                        val body = response.body?.string().orEmpty()
                        if (body.isBlank()) return@runCatching null
                        parse(body)
                    }
            }.getOrNull()
        }
    }

    /** Looks up the device phonebook name for [rawPhone]. */
    private suspend fun lookupThePhoneBook(context: Context, rawPhone: String): String? =
        FastCacheManager.lookupPhonebookName(context, rawPhone, false)

    /** The number's own database record: saved name, spam flag, rating, location and carrier. */
    private data class ThisPhonesRecords(
        val dbName: String?,
        val isSpam: Boolean,
        val rating: Float,
        val ratingsCount: Int,
        val location: String,
        val carrier: String,
    )

    /**
     * Reads one row by raw phone, digits and membership key, and keeps only the parts believed by
     * CallerNameRules. Values left unset by the record keep the defaults declared below.
     */
    private suspend fun readThisPhonesRecords(
        scope: CoroutineScope,
        context: Context,
        rawPhone: String,
        cleanPhone: String,
        last10: String,
    ): ThisPhonesRecords {
        // Defaults stand in when there is no row or the read fails: no name, not spam, no rating,
        // "Mobile" and "Cellular".
        var dbName: String? = null
        var isSpam = false
        var rating = 0f
        var ratingsCount = 0
        var location = "Mobile"
        var carrier = "Cellular"
        try {
            // Takes the caller's coroutine scope. resolveCallerLocally passes its own withContext
            // scope here.
            val database = WhoCallerDatabase.getDatabase(context, scope)
            database.callerDao().getCallerByPhone(rawPhone, cleanPhone, last10)?.let { entity ->
                val believed = CallerNameRules.believedRow(entity, cleanPhone)
                // Any name containing "Unknown" in any case is dropped, as is a name that is just
                // the number. Spam, rating, location and carrier are still taken from the row.
                if (believed.name.isNotBlank() && !believed.name.contains("Unknown", ignoreCase = true)) {
                    if (!ContactListRows.isNumberUsedAsName(believed.name, entity.phone)) {
                        dbName = believed.name
                    }
                }
                isSpam = believed.isSpam
                // A rating of 0 or below leaves both rating and count at zero, so a count is never
                // kept without its rating.
                if (believed.rating > 0f) {
                    rating = believed.rating
                    ratingsCount = believed.ratingsCount
                }
                // "Unknown Location" is treated like blank, and the "Mobile" default is kept.
                if (believed.location.isNotBlank() && believed.location != "Unknown Location") {
                    location = believed.location
                }
                if (believed.carrier.isNotBlank()) carrier = believed.carrier
            }
        } catch (exception: Exception) {
            // Failures are logged and the defaults are returned, so a database problem never fails
            // the resolution.
            SafeLog.w(
                SAFELOG_TAG,
                "This phone's contact record could not be read",
                exception,
            )
        }
        // Built on both the success path and the failure path, so callers always get a value.
        return ThisPhonesRecords(dbName, isSpam, rating, ratingsCount, location, carrier)
    }

    /**
     * Display name for a resolved caller: a usable cleaned name, else `""` for a known
     * number, else "Unknown Caller".
     */
    private fun displayNameFor(
        cleanPhone: String,
        contactName: String?,
        isContact: Boolean,
    ): String {
        // The hint survives only if CallerNameRules accepts it for this number. Otherwise name
        // becomes null.
        var name = contactName?.takeIf {
            it.isNotBlank() && CallerNameRules.isUsableCallerName(it, cleanPhone)
        }
        // For non-contacts and for empty names, "Unknown" and "Unknown Caller" are reduced to "",
        // so a placeholder never shows as a name.
        if (!isContact || name.isNullOrBlank()) {
            name = if (
                !name.isNullOrBlank() &&
                !name.equals("Unknown", ignoreCase = true) &&
                !name.equals("Unknown Caller", ignoreCase = true)
            ) {
                PhoneNumberNormalizer.cleanCallerName(name)
            } else {
                ""
            }
        }
        val cleanedName = PhoneNumberNormalizer.cleanCallerName(name)
        // A cleaned name that is just the number is discarded here as well.
        val safeName = cleanedName.takeIf { it.isNotBlank() && !ContactListRows.isNumberUsedAsName(it, cleanPhone) }.orEmpty()
        return if (safeName.isBlank()) {
            // A blank result becomes "" whenever the number is usable, leaving display to the UI;
            // "Unknown Caller" is returned only when cleanPhone is blank or "Unknown". Example:
            // non-contact with dbName "Unknown" and cleanPhone "5550100" gives "".
            if (cleanPhone.isNotBlank() && cleanPhone != "Unknown") "" else "Unknown Caller"
        } else {
            safeName
        }
    }

    /**
     * Assembles a [ResolvedCaller], clamping a positive rating to 1..5 and dropping the
     * rating count when there is no rating.
     */
    private fun buildAnswer(
        cleanPhone: String,
        contactNameHint: String?,
        phoneIsContactHint: Boolean,
        isSpam: Boolean,
        rating: Float,
        ratingsCount: Int,
        location: String,
        carrier: String
    ): ResolvedCaller {
        val dbIsSpam = isSpam
        // A positive rating is clamped into 1..5. For example, 7.2 becomes 5 and 0.4 becomes 1,
        // while 0 or a negative value becomes 0.
        val dbRating = if (rating > 0f) rating.coerceIn(1f, 5f) else 0f
        // The count is kept only alongside a kept rating, so rating 0 with count 12 is stored as 0
        // and 0.
        val dbRatingsCount = if (dbRating > 0f) ratingsCount else 0

        // isContact comes directly from the hint; only the name goes through displayNameFor.
        return ResolvedCaller(
            name = displayNameFor(cleanPhone, contactNameHint, phoneIsContactHint),
            phone = cleanPhone,
            isContact = phoneIsContactHint,
            isSpam = dbIsSpam,
            rating = dbRating,
            ratingsCount = dbRatingsCount,
            location = location,
            carrier = carrier
        )
    }

    /**
     * Turns a found shared-directory answer with a valid contact name into a [DirectoryOffer];
     * the rating is kept only when both the rating and its count are positive.
     */
    internal fun applyDirectoryAnswer(
        answer: SharedDirectoryAnswer,
        cleanPhone: String,
    ): DirectoryOffer? {
        // Numbers not in the directory give no offer, and neither does a found answer whose name
        // fails the contact-name rules.
        if (!answer.found) return null
        val cleanName = answer.name.trim()
        if (!isValidContactName(cleanName, cleanPhone)) return null
        // Normalize through CallerNameRules before the name is offered.
        val displayName = CallerNameRules.displayName(cleanName, cleanPhone)
        // Both parts must be positive. For example, rating 4.2 with count 0 is offered as 0 and 0.
        val validRating = answer.rating > 0f && answer.ratingsCount > 0
        return DirectoryOffer(
            name = displayName.ifBlank { "" },
            isSpam = answer.isSpam,
            rating = if (validRating) answer.rating else 0f,
            ratingsCount = if (validRating) answer.ratingsCount else 0
        )
    }

    /** Suspending caller resolver; runs on the IO dispatcher. */
    suspend fun resolveCaller(context: Context, rawPhone: String): ResolvedCaller =
        withContext(Dispatchers.IO) { resolveCallerLocally(context, rawPhone) }

    /**
     * Resolves a caller from local sources only (memory cache, device phonebook, local
     * database), on the IO dispatcher.
     */
    suspend fun resolveCallerLocally(context: Context, rawPhone: String): ResolvedCaller =
        withContext(Dispatchers.IO) {
            // Keeps digits and '+'. For example, "+1 (555) 010-2030" becomes "+15550102030", which
            // is also the cache key.
            val cleanPhone = rawPhone.replace(NON_DIGIT_PLUS_REGEX, "")
            // Input with no digits returns an "Unknown" non-contact answer carrying the raw text,
            // and nothing is cached for it.
            if (cleanPhone.isBlank()) {
                return@withContext ResolvedCaller(
                    name = "Unknown",
                    phone = rawPhone,
                    isContact = false
                )
            }

            // The live name is read before the cache, because isGhostAnswer needs it to decide
            // whether the cached contact answer is stale.
            val liveName = lookupThePhoneBook(context, rawPhone)
            fastCallerCache.get(cleanPhone)?.let { cached ->
                if (!isGhostAnswer(cached, rawPhone, liveName)) return@withContext cached
                // A ghost answer is removed under its cleanPhone spelling and the normalized form,
                // and then rebuilt from the sources below.
                dropResolvedCaller(cleanPhone)
            }

            // The last argument is the membership key: the last 10 digits, or every digit when
            // there are fewer than 10.
            val records = readThisPhonesRecords(
                this,
                context,
                rawPhone,
                cleanPhone,
                phonebookMembershipKey(rawPhone),
            )
            // Contact status depends only on the live phonebook name. A database name is used as
            // the display hint only when the phonebook gave no usable name.
            val isContact = isValidContactName(liveName, rawPhone)
            val answer = buildAnswer(
                cleanPhone,
                if (isContact) liveName else records.dbName,
                isContact,
                records.isSpam,
                records.rating,
                records.ratingsCount,
                records.location,
                records.carrier
            )
            // Every fresh answer is cached, so the next call for the same cleanPhone skips the
            // database read unless it turns out to be a ghost.
            fastCallerCache.put(cleanPhone, answer)
            answer
        }

    /**
     * One row copied out of a Phone cursor, so it can be matched and cached after the cursor is
     * closed.
     */
    private data class PhonebookScanRow(
        val rawNumber: String?,
        val rawNormalizedNumber: String?,
        val displayName: String?,
        val primaryName: String?,
        val photoUri: String?,
    ) {
        /**
         * The display name is preferred, then the primary name, then "".
         */
        val name: String
            get() = displayName?.takeIf(String::isNotBlank)
                ?: primaryName?.takeIf(String::isNotBlank)
                ?: ""

        /**
         * The fallback search sorts by display name only. A null display name sorts as "".
         */
        val sortName: String get() = displayName.orEmpty()

        /**
         * Substring match on the stored number, the normalized number or the name. For example, a
         * row with "+15550102030" carries "5550102".
         */
        fun carries(digits: String): Boolean = rawNumber.orEmpty().contains(digits) ||
            rawNormalizedNumber.orEmpty().contains(digits) || name.contains(digits)
    }

    /** Rows from the same device query, kept together so remembered and fresh scans share rules. */
    private data class PhonebookScan(val prefix: String, val rows: List<PhonebookScanRow>)

    /** Applies one uniform rule to device rows and cached rows. */
    private fun addScannedRow(
        row: PhonebookScanRow,
        results: MutableList<CallerEntity>,
        resultIndexByKey: MutableMap<String, Int>,
    ) {
        /**
         * The stored number is preferred over the normalized one. Rows with neither, or with no
         * digits, are skipped.
         */
        val rawNumber = row.rawNumber ?: row.rawNormalizedNumber ?: return
        if (rawNumber.isBlank()) return
        val digits = rawNumber.replace(NON_DIGIT_PLUS_REGEX, "")
        if (digits.isBlank()) return
        /**
         * Results are keyed by the normalized number, which falls back to the digits, so two rows
         * spelling one number differently merge into a single result.
         */
        val phone = PhoneNumberNormalizer.normalize(rawNumber).ifBlank { digits }
        val rawName = row.name
        val displayName = PhoneNumberNormalizer.cleanCallerName(rawName).ifBlank { rawName.trim() }
        /**
         * A name that is just the number becomes "", so the result shows no name instead of
         * repeating the number.
         */
        val safeName = displayName.takeIf {
            !ContactListRows.isNumberUsedAsName(it, digits)
        }.orEmpty()
        val entity = CallerEntity(
            phone = phone,
            name = safeName,
            carrier = "",
            location = "",
            avatarUrl = row.photoUri,
            isContact = true,
        )
        /**
         * A new key is appended and also published to FastCacheManager's contacts, which
         * isContactInPhonebook checks first.
         */
        val existingIndex = resultIndexByKey[phone]
        if (existingIndex == null) {
            resultIndexByKey[phone] = results.size
            results += entity
            FastCacheManager.putContact(entity)
        } else if (results[existingIndex].name.isBlank() && safeName.isNotBlank()) {
            // Keep the first row's position and fill in its missing name.
            results[existingIndex] = entity
            FastCacheManager.putContact(entity)
        }
    }

    /** The currently retained prefix that can be refined in memory, preferring the longest. */
    private fun rememberedScanFor(digits: String): PhonebookScan? {
        // Only prefixes of the query qualify. For example, with "555" and "55501" held, the query
        // "555012" uses "55501", since a longer prefix means fewer rows to filter.
        if (digits.isEmpty()) return null
        var best: PhonebookScan? = null
        for (prefix in numericScanCache.snapshot().keys) {
            if (prefix.length <= digits.length && digits.startsWith(prefix)) {
                // The entry is fetched again by key, and a null result is skipped, so only a scan
                // still held is used.
                val candidate = numericScanCache.get(prefix)
                if (candidate != null && (best == null || prefix.length > best.prefix.length)) {
                    best = candidate
                }
            }
        }
        return best
    }

    /**
     * Live phonebook read for the search / add-contact UI. Reads matching rows from
     * ContactsContract on demand, independent of any cache freshness window.
     */
    fun searchLivePhonebook(context: Context, query: String, maxResults: Int = 30): List<CallerEntity> {
        // A blank query or missing READ_CONTACTS returns an empty list before any cache or
        // provider access, and nothing is cached for it.
        val trimmed = query.trim()
        if (trimmed.isBlank()) return emptyList()
        val permission = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.READ_CONTACTS
        )
        if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED) return emptyList()

        // The key includes maxResults, so "Ann" with 30 and with 10 are cached separately. Letter
        // case is folded, so "ANN" reuses the "ann" entry.
        val cacheKey = "${trimmed.lowercase()}|$maxResults"
        val cached = livePhonebookSearchCache.get(cacheKey)
        // Cached lists are returned as they are, including empty ones, until they are evicted or
        // cleared.
        if (cached != null) return cached

        val results = mutableListOf<CallerEntity>()
        val resultIndexByKey = mutableMapOf<String, Int>()

        // Only a query made of digits and '+' counts as numeric and may use the scan cache.
        val digitsOnly = trimmed.filter { it.isDigit() }
        // "+1555" counts as numeric, with digits "1555". "555-01" does not, because of the hyphen,
        // so it always goes to the provider.
        val isNumericQuery = digitsOnly.isNotEmpty() &&
            trimmed.all { it.isDigit() || it == '+' }

        // A remembered scan for a prefix of the digits is refined in memory; otherwise the
        // provider's filter URI is queried.
        val scan = if (isNumericQuery) rememberedScanFor(digitsOnly) else null
        // A remembered scan is complete for its prefix, so filtering its rows by the longer digit
        // string gives the same matches as querying again.
        if (scan != null) {
            for (row in scan.rows) {
                if (results.size >= maxResults) break
                if (row.carries(digitsOnly)) addScannedRow(row, results, resultIndexByKey)
            }
        } else {
            try {
                val searchUri = Uri.withAppendedPath(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                    Uri.encode(trimmed)
                )
                val projection = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
                )
                // Hold at most SCAN_ROW_LIMIT rows for the numeric scan cache.
                val scanned = ArrayList<PhonebookScanRow>(SCAN_ROW_LIMIT)
                // Holds cursor.count, the total matching rows, and not a count of cached rows.
                var cached = 0
                context.contentResolver.query(searchUri, projection, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")?.use { cursor ->
                    val cName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val cPriName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY)
                    val cNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val cNormNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                    val cPhoto = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
                    // The row count decides below whether the scan was complete.
                    cached = cursor.count
                    while (cursor.moveToNext()) {
                        val row = PhonebookScanRow(
                            rawNumber = cNumber.takeIf { it >= 0 }?.let(cursor::getString),
                            rawNormalizedNumber = cNormNumber.takeIf { it >= 0 }?.let(cursor::getString),
                            displayName = cName.takeIf { it >= 0 }?.let(cursor::getString),
                            primaryName = cPriName.takeIf { it >= 0 }?.let(cursor::getString),
                            photoUri = cPhoto.takeIf { it >= 0 }?.let(cursor::getString),
                        )
                        // For a numeric query the loop keeps reading after results are full, to
                        // fill the scan up to SCAN_ROW_LIMIT. It breaks only once neither the
                        // results nor the scan need more rows.
                        val keepForScan = isNumericQuery && scanned.size < SCAN_ROW_LIMIT
                        if (keepForScan) scanned += row
                        if (results.size < maxResults) {
                            addScannedRow(row, results, resultIndexByKey)
                        } else if (!keepForScan) {
                            break
                        }
                    }
                }
                // Remember only a COMPLETE scan, so the cached rows stay a superset of the
                // matches for any longer query with this prefix.
                if (isNumericQuery && cached > 0 && scanned.size >= cached) {
                    numericScanCache.put(digitsOnly, PhonebookScan(digitsOnly, scanned.toList()))
                }
            } catch (e: Exception) {
                // A provider failure is logged and leaves whatever results were gathered, so the
                // fallback may still run.
                SafeLog.w(SAFELOG_TAG, "searchLivePhonebook CONTENT_FILTER_URI warning: ${e.message}")
            }
        }

        // Fallback: if nothing was found for a long numeric query, query the phone table with
        // LIKE on the stored and normalized numbers.
        if (results.isEmpty() && isNumericQuery && digitsOnly.length >= 7) {
            try {
                // The digits are bound as arguments inside %…%, so they match anywhere in the
                // stored or normalized number.
                val like = "%$digitsOnly%"
                val projection = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
                )
                val fallbackRows = ArrayList<PhonebookScanRow>()
                val selection = "${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ? OR " +
                    "${ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER} LIKE ?"
                context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    selection,
                    arrayOf(like, like),
                    null
                )?.use { cursor ->
                    val cName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val cPriName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY)
                    val cNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val cNormNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                    val cPhoto = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
                    while (cursor.moveToNext() && fallbackRows.size < FALLBACK_ROW_LIMIT) {
                        fallbackRows += PhonebookScanRow(
                            rawNumber = cNumber.takeIf { it >= 0 }?.let(cursor::getString),
                            rawNormalizedNumber = cNormNumber.takeIf { it >= 0 }?.let(cursor::getString),
                            displayName = cName.takeIf { it >= 0 }?.let(cursor::getString),
                            primaryName = cPriName.takeIf { it >= 0 }?.let(cursor::getString),
                            photoUri = cPhoto.takeIf { it >= 0 }?.let(cursor::getString),
                        )
                    }
                }
                // The cursor is closed; order the rows by display name.
                for (row in fallbackRows.sortedBy { it.sortName.lowercase() }) {
                    if (results.size >= maxResults) break
                    addScannedRow(row, results, resultIndexByKey)
                }
            } catch (e: Exception) {
                SafeLog.w(SAFELOG_TAG, "searchLivePhonebook fallback warning: ${e.message}")
            }
        }

        // An immutable copy is taken for the cache, so later changes to results cannot reach
        // cached data.
        val found = results.toList()
        // Add every number the live read finds to the phonebook-membership index.
        addPhonebookMembershipKeys(results.mapNotNull { caller -> phonebookMembershipKey(caller.phone).takeIf { it.isNotBlank() } })

        // Empty results are cached too, so a repeated miss costs no provider query.
        livePhonebookSearchCache.put(cacheKey, found)
        return found
    }

    /** Last-10-digit keys of every phone number in the device phonebook. Replace-only. */
    @Volatile private var phonebookMembership: Set<String> = emptySet()

    /**
     * Serializes membership builds, so concurrent warm calls run one build, and the rest see it
     * ready.
     */
    private val phonebookWarmMutex = Mutex()

    private val phonebookObserverLock = Any()

    /**
     * Guards read-modify-write of phonebookMembership. Readers read the volatile reference without
     * locking and always see a complete set.
     */
    private val phonebookMembershipLock = Any()

    /** True once a membership index has actually been built. */
    @Volatile private var phonebookMembershipReady: Boolean = false

    /** Whether [phonebookContentObserver] is registered against the ContactsContract URIs. */
    @Volatile private var phonebookObserverRegistered: Boolean = false

    /** The application context handed to [registerPhonebookObserver], used on a phonebook change. */
    @Volatile private var phonebookObserverContext: Context? = null

    /**
     * SupervisorJob keeps one failed warm from cancelling the scope, so later warms can still
     * launch.
     */
    private val phonebookWarmScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set while a scheduled warm is in flight, so repeated schedule calls launch at most one
     * coroutine.
     */
    private val phonebookWarmScheduled = AtomicBoolean(false)

    /**
     * The handler is bound to the main looper, so onChange, and with it cache invalidation and the
     * background refresh request, runs on the main thread.
     */
    private val phonebookContentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            onPhonebookChanged()
        }
    }

    /** Stable membership key: the digits of [phone], last 10 when there are at least 10. */
    internal fun phonebookMembershipKey(phone: String): String {
        // Example: "+1 (555) 010-2030" has digits "15550102030", so the key is "5550102030".
        // "12345" keeps all five digits, and input with no digits gives "".
        val digits = phone.filter { it.isDigit() }
        if (digits.isBlank()) return ""
        return if (digits.length >= 10) digits.takeLast(10) else digits
    }

    /** `true` only when the app holds the READ_CONTACTS runtime permission. */
    private fun hasReadContactsPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Marks the phonebook-membership index as stale and drops the remembered numeric scans. */
    fun invalidatePhonebookMembership() {
        // Only the ready flag is cleared. The old set stays readable, so lookups can still hit it
        // until a rebuild replaces it, while isGhostAnswer stops condemning numbers.
        phonebookMembershipReady = false
        numericScanCache.evictAll()
    }

    /**
     * The phonebook changed. Drop the membership index and the contact snapshots, then
     * refresh the phonebook in the background.
     */
    private fun onPhonebookChanged() {
        invalidatePhonebookMembership()
        clearCache()
        // Contact snapshots go stale along with the index, so both FastCacheManager caches are
        // dropped before the refresh starts.
        FastCacheManager.invalidateContactSnapshot()
        FastCacheManager.invalidatePhonebookContacts()
        // Does nothing until registerPhonebookObserver has stored a context.
        phonebookObserverContext?.let { FastCacheManager.refreshPhonebookInBackground(it) }
    }

    /** Replaces the membership index with [keys] and marks it ready. */
    internal fun publishPhonebookMembership(keys: Collection<String>) {
        // A copy is published, so later changes to the caller's collection do not reach the index.
        synchronized(phonebookMembershipLock) {
            phonebookMembership = HashSet(keys)
        }
        phonebookMembershipReady = true
    }

    /**
     * Builds and publishes the phonebook-membership index once (no-op when ready).
     * Concurrent callers coalesce on [phonebookWarmMutex].
     */
    suspend fun warmPhonebookMembership(context: Context): Boolean {
        val appContext = context.applicationContext ?: context
        // Fast path without the mutex. Registering again here only refreshes the stored context,
        // because the observer is registered once.
        if (phonebookMembershipReady) {
            registerPhonebookObserver(appContext)
            return true
        }
        return phonebookWarmMutex.withLock {
            // Checked again inside the lock: a caller that waited on the mutex while another built
            // the index returns without rebuilding.
            if (phonebookMembershipReady) {
                registerPhonebookObserver(appContext)
                return true
            }
            // The provider read runs on IO even when warm is called from the main thread.
            val built = withContext(Dispatchers.IO) { buildPhonebookMembership(appContext) }
            if (built) {
                // Only a real build marks the index ready; a failed build leaves it not ready.
                phonebookMembershipReady = true
                // The observer is registered only after a successful build, so there is nothing to
                // invalidate before that.
                registerPhonebookObserver(appContext)
            }
            built
        }
    }

    /**
     * Reads every phone number in the device phonebook and stores a last-10-digit membership
     * set. Returns false when READ_CONTACTS is denied or the query fails.
     */
    private fun buildPhonebookMembership(context: Context): Boolean {
        val permission = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.READ_CONTACTS
        )
        // Without READ_CONTACTS, false is returned and the published set and ready flag are left
        // untouched.
        if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED) return false

        // Keys are gathered in a private set and published in one assignment, so readers never see
        // a half-built index.
        val keys = HashSet<String>(1024)
        try {
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
            )
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null
            )?.use { cursor ->
                val cNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val cNorm = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                while (cursor.moveToNext()) {
                    // The stored number is preferred and the normalized one used only if the first
                    // is null. Rows with neither are skipped.
                    val raw = cNumber.takeIf { it >= 0 }?.let(cursor::getString)
                        ?: cNorm.takeIf { it >= 0 }?.let(cursor::getString)
                    if (raw.isNullOrBlank()) continue
                    val key = phonebookMembershipKey(raw)
                    if (key.isNotBlank()) keys += key
                }
            }
        } catch (e: Exception) {
            // The provider query failed; the published membership is left as it was.
            SafeLog.w(
                "ContactLookupHelper",
                "Phonebook membership rebuild warning: ${e.message}"
            )
            return false
        }
        // Replaces the whole set, which also drops keys that addPhonebookMembershipKeys merged in
        // earlier. The ready flag is set by the caller.
        synchronized(phonebookMembershipLock) { phonebookMembership = keys }
        return true
    }

    /** Merges [keys] (last-10-digit membership keys) into the published membership index. */
    private fun addPhonebookMembershipKeys(keys: Collection<String>) {
        // Copy-on-write: the set is rebuilt and swapped inside the lock, so lock-free readers
        // never see it change under them.
        if (keys.isEmpty()) return
        synchronized(phonebookMembershipLock) {
            val merged = HashSet(phonebookMembership)
            merged.addAll(keys)
            phonebookMembership = merged
        }
    }

    /**
     * Registers a ContentObserver against the device phonebook URIs so external changes
     * invalidate the membership index. Safe to call repeatedly; registers once.
     */
    private fun registerPhonebookObserver(context: Context) {
        // The application context is used so the observer and the stored context do not hold a
        // shorter-lived one.
        val app = context.applicationContext ?: context
        synchronized(phonebookObserverLock) {
            // Updated on every call, even when already registered, so onPhonebookChanged refreshes
            // with the most recent context.
            phonebookObserverContext = app
            if (phonebookObserverRegistered) return
            try {
                // Both URIs are watched with descendants, so changes under Contacts or Phone data
                // both call onPhonebookChanged.
                context.contentResolver.registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, phonebookContentObserver
                )
                context.contentResolver.registerContentObserver(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, phonebookContentObserver
                )
                // Set only after both registrations succeed. If registration fails, the next call
                // tries again.
                phonebookObserverRegistered = true
            } catch (e: Exception) {
                SafeLog.w("ContactLookupHelper", "Phonebook observer registration warning: ${e.message}")
            }
        }
    }

    /** Starts one background membership warm at a time. */
    private fun schedulePhonebookWarm(context: Context) {
        val appContext = context.applicationContext ?: context
        // Only one warm is launched at a time; calls made while it runs return at once.
        if (!phonebookWarmScheduled.compareAndSet(false, true)) return
        phonebookWarmScope.launch {
            try {
                warmPhonebookMembership(appContext)
            } finally {
                // Reset in finally, so a failed or cancelled warm allows a later schedule to
                // retry.
                phonebookWarmScheduled.set(false)
            }
        }
    }

    /** One PhoneLookup existence query for [cleanPhone]; false on any failure. */
    private fun queryPhonebookMembershipOnce(context: Context, cleanPhone: String): Boolean =
        try {
            // An existence check only: true when the lookup cursor has at least one row. A null
            // cursor or any exception gives false.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(cleanPhone))
            context.contentResolver
                .query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { cursor -> cursor.moveToFirst() }
                ?: false
        } catch (e: Exception) {
            false
        }

    /**
     * Decides whether [rawPhone] is in the device phonebook: memory first, then the
     * membership index. While the index is not ready a background warm is scheduled and,
     * off the main thread, a blocking existence query answers directly.
     */
    fun isContactInPhonebook(context: Context, rawPhone: String): Boolean {
        // Digits and '+' are kept. A number with none is never a contact.
        val cleanPhone = rawPhone.replace(NON_DIGIT_PLUS_REGEX, "")
        if (cleanPhone.isBlank()) return false

        // FastCacheManager's contacts are checked under both spellings first; addScannedRow fills
        // them from searches.
        val entity = FastCacheManager.contactsCache.get(cleanPhone)
            ?: FastCacheManager.contactsCache.get(rawPhone)
        if (entity?.isContact == true) return true

        val key = phonebookMembershipKey(rawPhone)
        // A key hit counts even before the index is ready, because keys from live searches and
        // single queries are merged in as they are found.
        if (key.isNotBlank() && phonebookMembership.contains(key)) return true

        if (!phonebookMembershipReady) {
            // A background build is scheduled even on the main thread, so later calls can use the
            // index.
            schedulePhonebookWarm(context)
            // Off the main thread the call blocks on one provider query. On the main thread it
            // returns false without touching the provider.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return runBlocking(Dispatchers.IO) {
                    val found = queryPhonebookMembershipOnce(context, cleanPhone)
                    if (found) {
                        // A found number's key is merged in, so the next check for it is answered
                        // from memory.
                        addPhonebookMembershipKeys(
                            listOfNotNull(phonebookMembershipKey(cleanPhone).takeIf { it.isNotBlank() })
                        )
                    }
                    found
                }
            }
        }

        // Reached when the index is ready and lacks the key, or on the main thread before it is
        // ready.
        return false
    }

    /** Suspending phonebook check; provider work runs on the IO dispatcher. */
    suspend fun isContactInPhonebookAsync(context: Context, rawPhone: String): Boolean {
        val cleanPhone = rawPhone.replace(NON_DIGIT_PLUS_REGEX, "")
        if (cleanPhone.isBlank()) return false

        val entity = FastCacheManager.contactsCache.get(cleanPhone)
            ?: FastCacheManager.contactsCache.get(rawPhone)
        if (entity?.isContact == true) return true

        val key = phonebookMembershipKey(rawPhone)
        if (key.isNotBlank() && phonebookMembership.contains(key)) return true

        // Without READ_CONTACTS the number is treated as a non-contact.
        if (!hasReadContactsPermission(context)) return false

        if (!phonebookMembershipReady) {
            // Suspends until this caller's build or a concurrent one finishes, and then answers
            // from the fresh index when the build succeeded.
            warmPhonebookMembership(context)
            if (phonebookMembershipReady) {
                return key.isNotBlank() && phonebookMembership.contains(key)
            }
        }
        // Reached when the index was already ready without the key, or when the build failed. One
        // existence query then answers, and a hit is merged in.
        return withContext(Dispatchers.IO) {
            val found = queryPhonebookMembershipOnce(context, cleanPhone)
            if (found) {
                addPhonebookMembershipKeys(
                    listOfNotNull(phonebookMembershipKey(cleanPhone).takeIf { it.isNotBlank() })
                )
            }
            found
        }
    }

    fun getCloudCommunityName(phone: String): String {
        // '+' is removed too, so "+1 555" becomes "1555" for the lookup and for display.
        val strippedPhone = phone.replace(DIGITS_ONLY_REGEX, "")
        if (strippedPhone.isBlank()) return "Unknown Caller"

        // Memory-only fast name cache.
        val communityName = FastCacheManager.getFastName(phone)
            ?: FastCacheManager.getFastName(strippedPhone)
        // Placeholder names and names that just repeat the number are skipped, and the formatted
        // number is shown instead.
        if (
            !communityName.isNullOrBlank() &&
            !communityName.equals("Unknown", ignoreCase = true) &&
            !communityName.equals("Unknown Caller", ignoreCase = true) &&
            !PhoneNumberNormalizer.isSameNumber(communityName, strippedPhone)
        ) {
            return PhoneNumberNormalizer.cleanCallerName(communityName)
        }

        // No usable name leads to the formatted digits and never to "Unknown Caller"; that string
        // is returned only for input without digits.
        return PhoneNumberNormalizer.formatDisplay(strippedPhone)
    }
}
