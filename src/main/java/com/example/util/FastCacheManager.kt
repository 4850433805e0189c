/*
 * Decides whether a caller name is a real display name and whether it may stay attached to a given
 * phone number.
 */
package com.example.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.SystemClock
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.data.model.PhoneCommentEntity
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The name is trimmed before matching, so "  unknown  " counts as a placeholder. Matching ignores
 * case, and any name that starts with "Verified User" also counts as one.
 */
fun isPlaceholderCallerName(name: String?): Boolean {
    // A blank name is no name.
    val name = name?.trim()
    if (name.isNullOrBlank()) return true

    // None of these strings are a display name.
    return name.equals("Unknown", ignoreCase = true) ||
        name.equals("Unknown Caller", ignoreCase = true) ||
        name.equals("Unknown Number", ignoreCase = true) ||
        name.equals("Private Number", ignoreCase = true) ||
        name.equals("Calling…", ignoreCase = true) ||
        name.startsWith("Verified User", ignoreCase = true) ||
        name.equals("Verified Caller", ignoreCase = true) ||
        name.equals("null", ignoreCase = true) ||
        name.equals("No Name", ignoreCase = true)
}

/**
 * The rule that keeps a name on the right number.
 */
fun nameBelongsTo(
    phone: String,
    name: String?,
    providerNumber: String?,
): Boolean {
    // Without a number there is nothing a name could attach to.
    if (phone.isBlank()) return false

    // A placeholder is not a name.
    if (isPlaceholderCallerName(name)) return false

    // The provider's number tells which number this name is really for.
    if (providerNumber.isNullOrBlank()) return false
    // A name is kept only when the provider's number, after trimming, is the same number as the
    // phone according to PhoneNumberNormalizer.
    return PhoneNumberNormalizer.isSameNumber(providerNumber.trim(), phone.trim())
}

/*
 * Keeps process-wide, byte-bounded memory caches of caller names, contact entries, recent calls,
 * favourites, business contacts, comments and optimistic ratings, so screens can name a number
 * without querying the device. Writes fan each entry out under several spellings of a number,
 * keeping only the spellings that isSamePerson accepts, and reads try the same spellings in a
 * fixed order. Two per-person memos keyed by personKey, a canonical name and a phone-book answer,
 * sit in front of the spelling maps and are checked first. Background loads run on cacheScope: the
 * phone book is read before the call log so call rows can take names from fastLookupMap, and
 * phone-book refreshes are serialized and throttled through phonebookRefreshLock and
 * phonebookRefreshGate. Every contactsCache change is followed by invalidateContactSnapshot so the
 * derived contact lists are rebuilt.
 */
/**
 * A process-wide singleton: every cache below is shared by all callers and lives until the process
 * ends or one of the clear functions runs.
 */
object FastCacheManager {

    /**
     * Caps used when lists are replaced: updateCallLogs keeps the first 500 rows, updateFavorites
     * the first 500 favourites, and addFavorite drops the tail once the list grows past the cap.
     */
    private const val MAX_CALL_LOGS = 500
    private const val MAX_FAVORITES = 500
    /**
     * Byte budgets for the caches below, measured in the estimated bytes the weigh functions
     * return, not in rows; 6L * 1024L * 1024L is 6,291,456. CONTACT_SNAPSHOT_BYTES also decides
     * whether a prepared contact list is kept at all.
     */
    private const val CONTACT_CACHE_BYTES = 6L * 1024L * 1024L
    private const val CONTACT_SNAPSHOT_BYTES = 6L * 1024L * 1024L
    private const val PHONEBOOK_ANSWER_BYTES = 1L * 1024L * 1024L
    private const val NAME_CACHE_BYTES = 2L * 1024L * 1024L
    private const val CANONICAL_NAME_BYTES = 1L * 1024L * 1024L
    private const val BUSINESS_CONTACT_BYTES = 6L * 1024L * 1024L
    private const val BUSINESS_CONTACT_KEY_BYTES = 1L * 1024L * 1024L

    /**
     * Contact entries keyed by every accepted spelling of a number, so one person usually fills
     * several entries; weighContact charges the key plus the whole row for each, so a contact
     * stored under five spellings costs about five rows of budget.
     */
    internal val contactsCache = ByteBoundedLruCache<String, CallerEntity>(CONTACT_CACHE_BYTES, sizeOf = ::weighContact)
    /**
     * Both lists are synchronized wrappers, yet within this object every iteration and every
     * clear-then-addAll takes an explicit synchronized block on the list itself, so readers here
     * never see a half-replaced list.
     */
    val callLogsCache: MutableList<CallLogEntity> = Collections.synchronizedList(mutableListOf())
    val favoritesCache: MutableList<CallerEntity> = Collections.synchronizedList(mutableListOf())

    // Lightweight name map for lookups from memory
    internal val fastLookupMap = ByteBoundedLruCache<String, String>(NAME_CACHE_BYTES, sizeOf = ::weighName)

    // Business contacts under every spelling of their number
    internal val businessContactsCache = ByteBoundedLruCache<String, BusinessContactEntity>(BUSINESS_CONTACT_BYTES, sizeOf = ::weighBusinessContact)

    // Optimistic ratings and rated state the user just saved
    // Key = phone number, Value = Pair(rating, ratingCount)
    private val optimisticRatingsMap = ByteBoundedLruCache<String, Pair<Float, Int>>(RATING_CACHE_BYTES) { key, _ -> textBytes(key) + 48 }
    /**
     * Each comment is charged a flat 256 bytes whatever its text, plus the key: 4 comments under a
     * 10-character key cost 36 + 1024 = 1060.
     */
    private val cachedCommentsMap = ByteBoundedLruCache<String, List<PhoneCommentEntity>>(COMMENT_CACHE_BYTES) { k, v -> textBytes(k) + v.size.toLong() * 256 }
    /**
     * Rated flags are stored under only three spellings (raw, digits-and-plus, normalized); each
     * entry is charged its key plus 32 bytes.
     */
    private val userRatedPhones = ByteBoundedLruCache<String, Boolean>(RATED_PHONE_BYTES) { key, _ -> textBytes(key) + 32 }

    /**
     * These are compile-time constants and are inlined, so their use in the initializers above
     * does not depend on declaration order.
     */
    private const val RATING_CACHE_BYTES = 256L * 1024L
    private const val COMMENT_CACHE_BYTES = 2L * 1024L * 1024L
    private const val RATED_PHONE_BYTES = 256L * 1024L

    /**
     * Deduplicated contact list built by getAllContactsCached; null means it must be rebuilt.
     * Volatile so a list built on one thread is seen by others without a lock; two threads may
     * both rebuild, which only costs work.
     */
    @Volatile private var cachedContactSnapshot: List<CallerEntity>? = null
    private val snapshotLock = Any()
    private val snapshotGeneration = AtomicLong(0)
    /**
     * Set only after a full initAndLoad pass finishes; clear and clearAllUserCaches reset it so
     * the next initAndLoad loads again.
     */
    @Volatile private var isPrewarmed = false
    /**
     * Row cap passed to ContactLookupHelper.scanPhoneLookupName for each query form.
     */
    private const val PHONEBOOK_ROW_SCAN_LIMIT = 64
    /**
     * Sentinel stored in phonebookLookupCache to remember that the phone book has no name for a
     * person; it is compared by equality and every reader turns it into null or a boolean before
     * returning.
     */
    private const val NO_NAME_IN_PHONEBOOK = "\u0000no-name"
    /**
     * Last accepted business contact per canonical phone (the contact's own phone field);
     * updateBusinessContacts compares against it to detect changed and removed contacts.
     */
    private val businessContactsByPhone = ByteBoundedLruCache<String, BusinessContactEntity>(BUSINESS_CONTACT_BYTES, sizeOf = ::weighBusinessContact)
    /**
     * Reverse index from each spelling key to the set of canonical phones that claimed it, so an
     * alias shared by two contacts can be reassigned when one changes. Each set is charged 48
     * bytes per phone it holds when weighed.
     */
    private val businessContactPhonesByKey = ByteBoundedLruCache<String, MutableSet<String>>(BUSINESS_CONTACT_KEY_BYTES) { key, value -> textBytes(key) + value.size.toLong() * 48 }
    /**
     * Counters behind getNameAnswersFromMemory and getNameQuestionsAskedOfPhoneBook:
     * lookupPhonebookName bumps memoryAnswers on any memo hit, a remembered miss included, and
     * phoneBookQuestions each time it goes to the provider.
     */
    private val memoryAnswers = AtomicLong(0)
    private val phoneBookQuestions = AtomicLong(0)
    /**
     * The supervisor job keeps one failed background load from cancelling the scope or the other
     * loads; all work runs on the IO dispatcher.
     */
    private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Guards the three refresh flags below; they are only read and written inside
     * synchronized(phonebookRefreshLock), which is why they need no volatile.
     */
    private val phonebookRefreshLock = Any()
    private const val PHONEBOOK_REFRESH_MIN_INTERVAL_MS = 60_000L
    /**
     * Throttles provider refreshes on elapsed-realtime, a clock that keeps counting during sleep
     * and ignores wall-clock changes; refreshPhonebookInBackground asks millisUntilAllowed and
     * tryAcquire, and invalidateContactSnapshot calls cancelWait.
     */
    private val phonebookRefreshGate = PhonebookRefreshGate(
        minimumIntervalMillis = PHONEBOOK_REFRESH_MIN_INTERVAL_MS,
        nowMillis = { SystemClock.elapsedRealtime() }
    )

    /**
     * Refresh requests made while this is false are dropped, not queued, so the book reloads only
     * when a request arrives after setAppVisible(true).
     */
    @Volatile private var appIsVisible = true
    /**
     * Running: a refresh coroutine is in flight. Pending: a request arrived during it and earns
     * one more pass. Scheduled: a delayed retry already exists, so further throttled requests add
     * no more.
     */
    private var phonebookRefreshRunning = false
    private var phonebookRefreshPending = false
    private var phonebookRefreshScheduled = false

    /**
     * Affects only later refresh requests; a refresh already running still finishes.
     */
    fun setAppVisible(visible: Boolean) {
        appIsVisible = visible
    }

    /**
     * Per-person name keyed by personKey, checked first by getFastName and resolveCanonicalName.
     * phonebookLookupCache, keyed the same way, memoizes lookupPhonebookName answers, including
     * the NO_NAME_IN_PHONEBOOK miss.
     */
    private val canonicalNameCache = RecencyBoundedCache<String, String>(CANONICAL_NAME_BYTES) { key, value -> weighName(key, value) }
    private val phonebookLookupCache = RecencyBoundedCache<String, String>(PHONEBOOK_ANSWER_BYTES) { key, value -> weighName(key, value) }
    /**
     * Keeps only digits and '+': "+1 (555) 010-0199" becomes "+15550100199". Used throughout as
     * the cheap digits-and-plus spelling of a number.
     */
    private val NON_DIGIT_PLUS_REGEX = Regex("[^0-9+]")

    /**
     * Counters only grow; no clear function resets them.
     */
    fun getNameAnswersFromMemory(): Long = memoryAnswers.get()
    fun getNameQuestionsAskedOfPhoneBook(): Long = phoneBookQuestions.get()

    fun clearFavorites() {
        favoritesCache.clear()
    }

    /** Drop the signed-in user's recents, favourites, names and contact cache. */
    fun clearAllUserCaches() {
        // Unlike clear, this leaves businessContactsByPhone and businessContactPhonesByKey in
        // place, but it also resets ContactLookupHelper's own cache.
        contactsCache.evictAll()
        invalidateContactSnapshot()
        favoritesCache.clear()
        callLogsCache.clear()
        fastLookupMap.clear()
        businessContactsCache.clear()
        optimisticRatingsMap.clear()
        cachedCommentsMap.clear()
        userRatedPhones.clear()
        canonicalNameCache.clear()
        phonebookLookupCache.clear()
        ContactLookupHelper.clearCache()
        isPrewarmed = false
    }

    /** Drop cached ratings, comments and the contact entries that carry them. */
    fun clearRatings() {
        // Call logs, the per-person name memos and the business caches are kept, and isPrewarmed
        // stays set, so initAndLoad will not reload what was dropped here.
        contactsCache.evictAll()
        invalidateContactSnapshot()
        favoritesCache.clear()
        fastLookupMap.clear()
        optimisticRatingsMap.clear()
        cachedCommentsMap.clear()
        userRatedPhones.clear()
        ContactLookupHelper.clearCache()
    }

    /**
     * Fast getter for all contacts from the memory cache.
     */
    fun getAllContactsCached(): List<CallerEntity> {
        // While a snapshot is held, every caller gets the same list instance until the next
        // invalidateContactSnapshot.
        val hot = cachedContactSnapshot
        if (hot != null) return hot
        val generation = snapshotGeneration.get()
        return try {
            // Only contact entries with a real name pass; blank names, "Unknown" and any name
            // starting with "Verified User" are left out.
            val raw = contactsCache.filterValues {
                it.isContact &&
                    it.name.isNotBlank() &&
                    !it.name.equals("Unknown", ignoreCase = true) &&
                    !it.name.startsWith("Verified User", ignoreCase = true)
            }
            val seen = HashSet<String>()
            val result = mutableListOf<CallerEntity>()
            for (entity in raw) {
                // One contact sits under many spelling keys, so entries are deduplicated by
                // normalized number, falling back to digits-and-plus when normalize returns blank;
                // the first entry in filterValues order wins.
                val dedupeKey = PhoneNumberNormalizer.normalize(entity.phone)
                    .ifBlank { entity.phone.replace(NON_DIGIT_PLUS_REGEX, "") }
                if (seen.add(dedupeKey)) {
                    result += entity
                }
            }
            // A list heavier than CONTACT_SNAPSHOT_BYTES is returned but not kept, so each call
            // rebuilds it until the cache shrinks.
            if (weighPreparedContacts(result) <= CONTACT_SNAPSHOT_BYTES) {
                synchronized(snapshotLock) {
                    if (generation == snapshotGeneration.get()) cachedContactSnapshot = result
                }
            }
            result
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Reports 0 when no snapshot is held, including when the last build was too heavy to keep.
     */
    fun preparedContactsSizeInBytes(): Long {
        val snapshot = cachedContactSnapshot ?: return 0
        return weighPreparedContacts(snapshot)
    }

    fun getContactSnapshotBytes(): Long = CONTACT_SNAPSHOT_BYTES

    /** Call after any [contactsCache] mutation so [getAllContactsCached] rebuilds once. */
    internal fun invalidateContactSnapshot() {
        // Both derived lists are dropped because both are built from contact data that may have
        // just changed.
        synchronized(snapshotLock) {
            snapshotGeneration.incrementAndGet()
            cachedContactSnapshot = null
        }
        cachedPhonebookContacts = null
        // Allow the next debounced refresh to pick up fresh data unless one is already running.
        val running = synchronized(phonebookRefreshLock) { phonebookRefreshRunning }
        // prewarmPhonebook calls this while its own refresh is marked running, so a refresh never
        // cancels the gate's wait for itself; only changes made outside a refresh do.
        if (!running) {
            phonebookRefreshGate.cancelWait()
        }
    }

    /** Drop device-contact picker cache after Settings contact edits. */
    internal fun invalidatePhonebookContacts() {
        cachedPhonebookContacts = null
    }

    /**
     * Favourites first, then the most-called numbers with a known name, then starred contacts.
     */
    fun getFrequentlyCalledContacts(): List<CallerEntity> {
        // seenKeys holds digits-and-plus spellings (and normalized ones in the second pass) so a
        // number is added once across the three passes; each pass has its own try, so a failure in
        // one still returns the others.
        val result = mutableListOf<CallerEntity>()
        val seenKeys = HashSet<String>()
        try {
            synchronized(favoritesCache) {
                for (fav in favoritesCache) {
                    val d = fav.phone.replace(NON_DIGIT_PLUS_REGEX, "")
                    if (d.isNotBlank() && seenKeys.add(d)) result.add(fav)
                }
            }
        } catch (e: Exception) { SafeLog.w("FastCacheManager", "Something in this part did not work", e) }
        try {
            val phoneCounts = HashMap<String, Int>()
            val recentNames = HashMap<String, String>()
            // The list is iterated under its own lock, which a synchronized wrapper requires for
            // iteration.
            synchronized(callLogsCache) {
                for (log in callLogsCache) {
                    val phone = log.phone.replace(NON_DIGIT_PLUS_REGEX, "")
                    if (phone.isNotBlank()) {
                        phoneCounts[phone] = (phoneCounts[phone] ?: 0) + 1
                        // Only the first usable caller name per number is kept;
                        // prewarmRecentCallLogs loads rows newest first, so that is usually the
                        // latest name.
                        if (!recentNames.containsKey(phone) &&
                            log.callerName.isNotBlank() &&
                            !log.callerName.equals("Unknown", ignoreCase = true)
                        ) {
                            recentNames[phone] = log.callerName
                        }
                    }
                }
            }
            // Numbers are ranked by call count: with three rows for 5550001 and one for 5550002,
            // 5550001 is considered first.
            val topPhones = phoneCounts.entries
                .sortedByDescending { it.value }
                .map { it.key }
            for (phone in topPhones) {
                val variant = PhoneNumberNormalizer.normalize(phone)
                if (seenKeys.contains(phone) || seenKeys.contains(variant)) continue
                var cached = contactsCache.get(phone)
                if (cached == null && variant.isNotBlank()) {
                    cached = contactsCache.get(variant)
                }
                // Name sources in order: the cached contact, the call log's caller name, then
                // fastLookupMap under the digits-and-plus and normalized spellings. A number with
                // no usable name is left out entirely.
                val name = cached?.name?.takeIf { it.isNotBlank() }
                    ?: recentNames[phone]
                    ?: fastLookupMap.get(phone)
                    ?: if (variant.isNotBlank()) fastLookupMap.get(variant) else null
                if (name.isNullOrBlank() || name.equals("Unknown", ignoreCase = true)) continue
                seenKeys.add(phone)
                if (variant.isNotBlank()) seenKeys.add(variant)
                // When only a name is known, a new contact-flagged entity is built for the result;
                // it is not written back to contactsCache.
                result.add(cached ?: CallerEntity(phone, name = name, isContact = true, isFavorite = false))
            }
        } catch (e: Exception) { SafeLog.w("FastCacheManager", "Something in this part did not work", e) }
        try {
            // Starred contact entries come last; seenKeys drops any whose digits-and-plus spelling
            // was already added.
            contactsCache.filterValues { it.isFavorite }
                .forEach { c ->
                    val cd = c.phone.replace(NON_DIGIT_PLUS_REGEX, "")
                    if (cd.isNotBlank() && seenKeys.add(cd)) result.add(c)
                }
        } catch (e: Exception) { SafeLog.w("FastCacheManager", "Something in this part did not work", e) }
        return result
    }

    /**
     * Warms the caches in the background; runs once unless [force] is set.
     */
    fun initAndLoad(context: Context, force: Boolean = false) {
        // isPrewarmed is set only when the coroutine finishes, so two calls before then both start
        // a load. If a step throws (loadFavoritesFromDatabase has no catch), the later steps are
        // skipped and isPrewarmed stays false.
        if (isPrewarmed && !force) return
        cacheScope.launch {
            // The phone book loads first because prewarmRecentCallLogs names each row from
            // fastLookupMap.
            prewarmPhonebook(context)
            prewarmRecentCallLogs(context)
            loadFavoritesFromDatabase(context)
            prewarmBusinessContacts(context)
            isPrewarmed = true
        }
    }

    /**
     * Re-warm recent calls + favourites in the background.
     */
    fun prewarmFavorites(context: Context) {
        // The application context is captured so the coroutine holds no reference to the given
        // context, which may be an activity.
        val appContext = context.applicationContext
        cacheScope.launch {
            prewarmRecentCallLogs(appContext)
            loadFavoritesFromDatabase(appContext)
        }
    }

    /**
     * Rebuild memory caches from Room/contacts in the background. Contacts are an upsert,
     * not a cache wipe.
     */
    fun rewarmLocalCaches(context: Context) {
        // Same steps as initAndLoad, but run every time and without touching isPrewarmed.
        val appContext = context.applicationContext
        cacheScope.launch {
            prewarmPhonebook(appContext)
            prewarmRecentCallLogs(appContext)
            loadFavoritesFromDatabase(appContext)
            prewarmBusinessContacts(appContext)
        }
    }

    private suspend fun loadFavoritesFromDatabase(context: Context) {
        val db = WhoCallerDatabase.getDatabase(context)
        val favorites = db.callerDao().getAllFavoritesList()
        // Keeps the first favourite per canonical key, falling back to the raw phone when
        // canonicalKey is empty; HashSet.add returns false for a repeat, which filters it out.
        // updateFavorites then caps the list at MAX_FAVORITES.
        val seen = HashSet<String>()
        updateFavorites(favorites.filter { entity ->
            val canonical = ContactKeyRules.canonicalKey(entity.phone).ifEmpty { entity.phone }
            seen.add(canonical)
        })
    }

    /**
     * Pulls the device contact book into memory. Never blocks the caller.
     */
    fun reloadPhonebook(context: Context) {
        // Goes through the throttled path, so the reload may be deferred, folded into a running
        // one, or dropped while the app is hidden.
        refreshPhonebookInBackground(context)
    }

    internal fun refreshPhonebookInBackground(context: Context) {
        // Falls back to the given context when applicationContext is null.
        val app = context.applicationContext ?: context
        synchronized(phonebookRefreshLock) {
            // A request during a refresh is folded into one follow-up pass rather than starting a
            // parallel read.
            if (phonebookRefreshRunning) {
                phonebookRefreshPending = true
                return
            }

            // Hidden app: the request is dropped and no pending flag is set.
            if (!appIsVisible) return

            // Too soon: one delayed retry is scheduled for the remaining wait and later requests
            // just return, so a burst of requests costs a single scheduled coroutine.
            val waitMs = phonebookRefreshGate.millisUntilAllowed()
            if (waitMs > 0L) {
                if (!phonebookRefreshScheduled) {
                    phonebookRefreshScheduled = true
                    schedulePhonebookRefresh(app, waitMs)
                }
                return
            }

            // tryAcquire may still refuse after a zero wait; then nothing runs and nothing is
            // scheduled.
            if (!phonebookRefreshGate.tryAcquire(isVisible = appIsVisible)) return
            // Set while still holding the lock, so a concurrent caller sees running and sets
            // pending instead of starting its own read.
            phonebookRefreshRunning = true
        }

        cacheScope.launch {
            try {
                prewarmPhonebook(app)
            } finally {
                // A change that arrived while this refresh ran gets one more pass.
                val runAgain = synchronized(phonebookRefreshLock) {
                    phonebookRefreshRunning = false
                    val pending = phonebookRefreshPending
                    phonebookRefreshPending = false
                    pending
                }
                // The rerun passes every check again, including visibility and the gate, so it may
                // itself be deferred.
                if (runAgain) refreshPhonebookInBackground(app)
            }
        }
    }

    private fun schedulePhonebookRefresh(context: Context, waitMs: Long) {
        cacheScope.launch {
            delay(waitMs)
            synchronized(phonebookRefreshLock) {
                // The flag is cleared before retrying so that, if the gate still asks for a wait,
                // the retry can schedule another one.
                phonebookRefreshScheduled = false
            }
            refreshPhonebookInBackground(context)
        }
    }

    /** Reads the phone book on the calling thread. */
    fun reloadPhonebookSync(context: Context) {
        // Calls prewarmPhonebook directly, bypassing visibility, the gate and the running flag,
        // and blocks the calling thread for the whole provider read.
        try {
            prewarmPhonebook(context)
        } catch (e: Exception) {
            SafeLog.e("FastCacheManager", "Reload phonebook sync failed: ${e.message}", e)
        }
    }

    /** Fetches business contacts from the cloud and loads them into memory. */
    private suspend fun prewarmBusinessContacts(context: Context) {
        try {
            // A failure is logged and leaves the business caches as they were, so initAndLoad
            // still goes on to set isPrewarmed.
            val contacts = CloudBusinessCrmManager.fetchFromCloud(context)
            updateBusinessContacts(contacts)
        } catch (e: Exception) {
            SafeLog.e("FastCacheManager", "Business contacts prewarm failed: ${e.message}", e)
        }
    }

    /** Pull & hold phone contact book names in RAM. */
    private fun prewarmPhonebook(context: Context) {
        // Without READ_CONTACTS nothing is read and nothing is cleared; the caches keep what they
        // hold.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
        )
        // A failed query gives a null cursor: the loop is skipped and the block guarded by cursor
        // != null does not run, so membership and the picker list stay as they were.
        val cursor: Cursor? = try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                null
            )
        } catch (e: SecurityException) {
            SafeLog.e("FastCacheManager", "Contacts permission revoked mid-prewarm", e)
            null
        } catch (e: Exception) {
            SafeLog.e("FastCacheManager", "Contacts prewarm query failed", e)
            null
        }

        // Results go into local maps that are written in bulk after the cursor closes, so lookups
        // during the scan see the old caches, not a half-filled book. Writes are upserts, so
        // numbers removed from the book keep their entries until removeContact or a clear.
        val membershipKeys = HashSet<String>(1024)
        val mappedContacts = mutableListOf<CallerEntity>()
        val addedPhones = HashSet<String>()
        val freshContactEntries = LinkedHashMap<String, CallerEntity>()
        val freshLookupEntries = LinkedHashMap<String, String>()
        val freshCanonicalNames = LinkedHashMap<String, String>()
        val freshPhonebookNames = LinkedHashMap<String, String>()

        cursor?.use {
            val nameIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val primaryIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY)
            val numberIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val normIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
            while (it.moveToNext()) {
                // DISPLAY_NAME is preferred, then DISPLAY_NAME_PRIMARY; a missing column has index
                // -1 and is read as no value.
                val name = (if (nameIdx >= 0) it.getString(nameIdx)?.takeIf { n -> n.isNotBlank() } else null)
                    ?: (if (primaryIdx >= 0) it.getString(primaryIdx)?.takeIf { n -> n.isNotBlank() } else null)
                val rawNumber = if (numberIdx >= 0) it.getString(numberIdx) else null
                val normalizedDb = if (normIdx >= 0) it.getString(normIdx) else null

                // Membership is recorded before the name checks, so a number saved without a name
                // still counts as being in the phone book.
                val membershipKey = ContactLookupHelper.phonebookMembershipKey(rawNumber ?: normalizedDb.orEmpty())
                if (membershipKey.isNotBlank()) membershipKeys.add(membershipKey)

                if (name.isNullOrBlank()) continue
                if (rawNumber.isNullOrBlank()) continue
                // Rows for which CallerNameRules.isTheAccountHoldersNameForAnotherNumber holds are
                // skipped so that name is not attached to this number.
                if (CallerNameRules.isTheAccountHoldersNameForAnotherNumber(name, rawNumber)) continue

                val tenDigit = rawNumber.replace(NON_DIGIT_PLUS_REGEX, "")
                val e164 = PhoneNumberNormalizer.normalize(rawNumber)
                val cleaned = PhoneNumberNormalizer.cleanCallerName(name).ifBlank { name.trim() }

                // One entity is shared by every key of this row; a later row with the same key
                // overwrites it in the local maps.
                val entity = CallerEntity(phone = tenDigit, name = cleaned, isContact = true)
                freshContactEntries[tenDigit] = entity
                freshLookupEntries[tenDigit] = cleaned
                freshLookupEntries[rawNumber] = cleaned
                // The normalized spelling and the provider's NORMALIZED_NUMBER become keys only
                // when isSamePerson accepts them for the raw number, so a differently parsed form
                // cannot carry this name to another person.
                if (e164.isNotBlank() && isSamePerson(e164, rawNumber)) {
                    freshContactEntries[e164] = entity
                    freshLookupEntries[e164] = cleaned
                }
                if (!normalizedDb.isNullOrBlank() && isSamePerson(normalizedDb, rawNumber)) {
                    freshContactEntries[normalizedDb] = entity
                    freshLookupEntries[normalizedDb] = cleaned
                }
                val personVariants = PhoneNumberNormalizer.getVariations(rawNumber)
                for (variant in spellingsOfThisPerson(rawNumber, personVariants)) {
                    freshContactEntries[variant] = entity
                    freshLookupEntries[variant] = cleaned
                }
                rememberName(
                    tenDigit,
                    cleaned,
                    canonical = freshCanonicalNames,
                    phonebookAnswers = freshPhonebookNames
                )

                // Picker list: one entry per digits-and-plus spelling of at least 3 characters,
                // and the first row for a number wins.
                if (tenDigit.length >= 3 && addedPhones.add(tenDigit)) {
                    mappedContacts.add(entity)
                }
            }
        }
        contactsCache.putAll(freshContactEntries)
        fastLookupMap.putAll(freshLookupEntries)
        canonicalNameCache.putAll(freshCanonicalNames)
        phonebookLookupCache.putAll(freshPhonebookNames)
        // Only a query that ran replaces membership and the picker list; the list is sorted by
        // name and kept only if it fits CONTACT_SNAPSHOT_BYTES, otherwise it is null and
        // getAllPhonebookContacts rebuilds it.
        if (cursor != null) {
            invalidateContactSnapshot()
            ContactLookupHelper.publishPhonebookMembership(membershipKeys)
            cachedPhonebookContacts = mappedContacts.sortedBy { it.name }
                .takeIf { weighPreparedContacts(it) <= CONTACT_SNAPSHOT_BYTES }
        }
    }

    /** Loads the most recent call-log rows into memory. */
    private fun prewarmRecentCallLogs(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Rows come newest first; the loop counter stops at 250, counting rows that have no
        // number.
        val cursor: Cursor? = try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION
                ),
                null,
                null,
                "${CallLog.Calls.DATE} DESC"
            )
        } catch (e: SecurityException) {
            SafeLog.e("FastCacheManager", "Call log permission revoked mid-prewarm", e)
            null
        } catch (e: Exception) {
            SafeLog.e("FastCacheManager", "Call log prewarm query failed", e)
            null
        }

        val logs = mutableListOf<CallLogEntity>()
        try {
            cursor?.use {
                val numberIdx = it.getColumnIndex(CallLog.Calls.NUMBER)
                val nameIdx = it.getColumnIndex(CallLog.Calls.CACHED_NAME)
                val typeIdx = it.getColumnIndex(CallLog.Calls.TYPE)
                val dateIdx = it.getColumnIndex(CallLog.Calls.DATE)
                val durationIdx = it.getColumnIndex(CallLog.Calls.DURATION)
                var count = 0
                while (it.moveToNext() && count < 250) {
                    count++
                    if (numberIdx >= 0) {
                        val rawPhone = it.getString(numberIdx)
                        val phone = rawPhone.replace(NON_DIGIT_PLUS_REGEX, "")
                        if (phone.isNotBlank()) {
                            val deviceName = if (nameIdx >= 0) it.getString(nameIdx) else null
                            val name = PhoneNumberNormalizer.cleanCallerName(deviceName)
                            // Name priority: phone-book name under the digits-and-plus spelling,
                            // then under the normalized one, then the call log's cached name
                            // unless it is blank or a placeholder, else "Unknown".
                            val displayName = fastLookupMap.get(phone)
                                ?: fastLookupMap.get(PhoneNumberNormalizer.normalize(rawPhone))
                                ?: name.takeUnless { n ->
                                    n.isBlank() ||
                                        n.equals("Unknown", ignoreCase = true) ||
                                        n.startsWith("Verified User", ignoreCase = true) ||
                                        n.equals("Verified User", ignoreCase = true) ||
                                        n.equals("Verified Caller", ignoreCase = true)
                                } ?: "Unknown"
                            // Missing columns fall back to an incoming call, the current time and
                            // zero seconds; CallLogLoadingPlan.callTypeFor decides the type from
                            // the raw type together with the duration.
                            val rawType = if (typeIdx >= 0) it.getInt(typeIdx) else CallLog.Calls.INCOMING_TYPE
                            val dateStr = if (dateIdx >= 0) it.getLong(dateIdx) else System.currentTimeMillis()
                            val duration = if (durationIdx >= 0) it.getInt(durationIdx) else 0
                            val type: CallType = CallLogLoadingPlan.callTypeFor(rawType, duration)
                            logs.add(
                                CallLogEntity(
                                    phone = phone,
                                    callerName = displayName,
                                    callType = type,
                                    timestamp = dateStr,
                                    durationSeconds = duration
                                )
                            )
                        }
                    }
                }
            }
            // The list is replaced only after the whole cursor was read, so an exception while
            // reading keeps the old list. A failed query leaves logs empty, so the list is then
            // replaced with an empty one.
            synchronized(callLogsCache) {
                callLogsCache.clear()
                callLogsCache.addAll(logs)
            }
        } catch (e: Exception) {
            SafeLog.e("FastCacheManager", "Prewarm call log cursor iteration failed", e)
        }
    }

    /** Merge fresh contact data into the in-memory caches (e.g. after background refresh). */
    fun updateContacts(contacts: List<CallerEntity>, context: Context? = null) {
        // Invalidated before and again after the writes: a getAllContactsCached call in between
        // could build a snapshot from half-written caches, and the second call drops it.
        invalidateContactSnapshot()
        val map = mutableMapOf<String, CallerEntity>()
        val nameMap = mutableMapOf<String, String>()
        val canonicalFresh = mutableMapOf<String, String>()
        val phonebookFresh = mutableMapOf<String, String>()
        for (c in contacts) {
            // A contact whose name fails isUsableCallerName is skipped under every spelling.
            if (!CallerNameRules.isUsableCallerName(c.name, c.phone)) continue
            map[c.phone] = c
            val e164 = PhoneNumberNormalizer.normalize(c.phone)
            if (e164.isNotBlank() && isSamePerson(e164, c.phone)) {
                map[e164] = c
                nameMap[e164] = c.name.trim()
            }
            nameMap[c.phone] = c.name.trim()
            val variants = PhoneNumberNormalizer.getVariations(c.phone)
            for (vr in spellingsOfThisPerson(c.phone, variants)) {
                map[vr] = c
                nameMap[vr] = c.name.trim()
            }
            // As in prewarmPhonebook, results are collected locally and applied with putAll; this
            // method adds and overwrites but removes nothing.
            rememberName(c.phone, c.name, canonicalFresh, phonebookFresh)
        }
        contactsCache.putAll(map)
        fastLookupMap.putAll(nameMap)
        canonicalNameCache.putAll(canonicalFresh)
        phonebookLookupCache.putAll(phonebookFresh)
        invalidateContactSnapshot()
    }

    /**
     * Instantly inject a name into the fast-lookup cache.
     */
    fun putFastName(phone: String, name: String) {
        // Blank input and placeholder names are ignored, so a lookup that produced "Unknown" or
        // "Calling…" cannot overwrite a real name.
        if (phone.isBlank()) return
        if (name.isBlank()) return
        if (name.equals("Unknown", ignoreCase = true) || name.equals("Unknown Caller", ignoreCase = true) || 
            name.equals("Calling…", ignoreCase = true) || name.startsWith("Verified User", ignoreCase = true) || 
            name.equals("Verified User", ignoreCase = true) || name.equals("Verified Caller", ignoreCase = true)) return
        if (!CallerNameRules.isUsableCallerName(name, phone)) return

        val cleanNumber = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        val e164 = PhoneNumberNormalizer.normalize(phone)
        val cleanedName = name.trim()

        // Candidate keys: the input, digits-and-plus, normalized, the normalized number with
        // "+91", "91" and "0" prefixes, and the normalizer's variations; blanks and repeats are
        // dropped, and spellingsOfThisPerson keeps only spellings of the same person.
        val possibleAliases = listOf(
            phone, cleanNumber, e164,
            "+91$e164", "91$e164", "0$e164"
        ) + PhoneNumberNormalizer.getVariations(phone)

        // The old per-person name is dropped before writing, so if rememberedNameFor later rejects
        // the new name no stale name is left behind.
        forgetRememberedName(phone)
        for (alias in spellingsOfThisPerson(phone, possibleAliases.filter { it.isNotBlank() }.distinct())) {
            fastLookupMap.set(alias, cleanedName)
            val existing = contactsCache.get(alias)
            // An existing entry keeps its other fields, including its own phone, and only gains
            // the new name and the contact flag.
            val entity = existing?.copy(name = cleanedName, isContact = true)
                ?: CallerEntity(phone = alias, name = cleanedName, isContact = true)
            contactsCache.put(alias, entity)
        }

        invalidateContactSnapshot()
        rememberName(phone, cleanedName)

        // Runs after every cache holds the new name; publishNameChange catches any Throwable, so a
        // failing listener cannot make this method throw.
        publishNameChange(phone)
    }

    /**
     * Adds or updates a contact locally under every spelling of its number.
     */
    fun putContact(phone: String, name: String) = putContact(CallerEntity(phone = phone, name = name, isContact = true))

    fun putContact(contact: CallerEntity) {
        val phone = contact.phone
        val cleanNumber = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        val e164 = PhoneNumberNormalizer.normalize(phone)

        val rawName = contact.name
        // cleanCallerName is tried first; if it leaves nothing, the trimmed raw name is used.
        val cleanedName = PhoneNumberNormalizer.cleanCallerName(rawName).ifBlank { rawName.trim() }
        if (cleanedName.isBlank() ||
            cleanedName.equals("Unknown", ignoreCase = true) ||
            cleanedName.startsWith("Verified User", ignoreCase = true) ||
            !CallerNameRules.isUsableCallerName(cleanedName, phone)
        ) return

        val cachedEntity = contact.copy(name = cleanedName, isContact = true)

        val possibleAliases = listOf(
            phone, cleanNumber, e164,
            "+91$e164", "91$e164", "0$e164"
        ) + PhoneNumberNormalizer.getVariations(phone)

        for (alias in spellingsOfThisPerson(phone, possibleAliases.filter { it.isNotBlank() }.distinct())) {
            // Unlike putFastName, each key gets a copy whose phone is that key, and an existing
            // entry's other fields are replaced by the given contact's.
            contactsCache.put(alias, cachedEntity.copy(phone = alias))
            fastLookupMap.set(alias, cleanedName)
        }

        // Forget, then remember, so the person key ends up holding exactly this name.
        forgetRememberedName(phone)
        rememberName(phone, cleanedName)

        invalidateContactSnapshot()

        // A favourite replaces any list entry matching by exact phone, digits-and-plus or
        // normalized spelling and goes to the head; no MAX_FAVORITES trim happens here.
        if (contact.isFavorite) {
            synchronized(favoritesCache) {
                favoritesCache.removeAll { fav ->
                    val favClean = fav.phone.replace(NON_DIGIT_PLUS_REGEX, "")
                    fav.phone == phone ||
                        (cleanNumber.isNotBlank() && favClean == cleanNumber) ||
                        (e164.isNotBlank() && PhoneNumberNormalizer.normalize(fav.phone) == e164)
                }
                favoritesCache.add(0, cachedEntity)
            }
        }
    }

    /** Forget every stored name/contact for this number — call when a contact is deleted. */
    fun removeContact(phone: String) {
        val cleanNumber = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        val e164 = PhoneNumberNormalizer.normalize(phone)
        // Removal uses spellingsToClear, which adds the person key and the ContactKeyRules
        // spelling forms and, unlike the write paths, applies no isSamePerson filter.
        for (alias in spellingsToClear(phone)) {
            fastLookupMap.remove(alias)
            contactsCache.remove(alias)
        }
        forgetRememberedName(phone)
        invalidateContactSnapshot()
        // Favourites are matched the same three ways as in putContact: exact phone,
        // digits-and-plus, or normalized spelling.
        synchronized(favoritesCache) {
            favoritesCache.removeAll { fav ->
                val favClean = fav.phone.replace(NON_DIGIT_PLUS_REGEX, "")
                fav.phone == phone ||
                    (cleanNumber.isNotBlank() && favClean == cleanNumber) ||
                    (e164.isNotBlank() && PhoneNumberNormalizer.normalize(fav.phone) == e164)
            }
        }
        // Tell listeners the name is gone.
        publishNameChange(phone)
    }

    /**
     * Every spelling of this number to drop when its contact is removed, including the
     * [personKey] and the [ContactKeyRules] spelling forms.
     */
    private fun spellingsToClear(phone: String): List<String> {
        if (phone.isBlank()) return emptyList()
        // A LinkedHashSet keeps first-seen order and drops repeats; a blank phone clears nothing.
        val aliases = LinkedHashSet<String>()
        val verbatim = phone.trim()
        if (verbatim.isNotBlank()) aliases += verbatim
        phone.replace(NON_DIGIT_PLUS_REGEX, "").takeIf { it.isNotBlank() }?.let { aliases += it }
        PhoneNumberNormalizer.normalize(phone).takeIf { it.isNotBlank() }?.let { aliases += it }
        personKey(phone).takeIf { it.isNotBlank() }?.let { aliases += it }
        ContactKeyRules.spellingForms(phone).forEach { if (it.isNotBlank()) aliases += it }
        PhoneNumberNormalizer.getVariations(phone).forEach { if (it.isNotBlank()) aliases += it }
        return aliases.toList()
    }

    /**
     * Catches Throwable, not just Exception, so any error raised while announcing is logged and
     * never reaches the cache writers.
     */
    private fun publishNameChange(phone: String) {
        try {
            NameRefreshBus.notifyNameChanged(phone)
        } catch (e: Throwable) {
            SafeLog.w("FastCacheManager", "The change of a name could not be announced", e)
        }
    }

    /**
     * All three do a full removeContact: names and contact entries go under every spelling,
     * matching favourites are removed, and listeners are told.
     */
    fun invalidateCaller(phone: String) = removeContact(phone)
    fun removeSpam(phone: String) = removeContact(phone)

    fun removeFastName(phone: String) = removeContact(phone)

    /**
     * Name from memory only; every spelling is checked to belong to the same person.
     */
    fun getFastName(phone: String): String? {
        // Memory only: the provider is never queried here.
        if (phone.isBlank() || phone.equals("Unknown", ignoreCase = true)) return null
        val key = personKey(phone)

        // A valid per-person name wins; otherwise the spelling maps are read.
        canonicalNameCache.get(key)?.let { name ->
            if (isValidCachedName(name, phone)) return name.trim()
        }

        val variations = spellingsToAskFor(phone)
        // Each map is read once in a batch; spellings are then tried in spellingsToAskFor order
        // and, for each, a fastLookupMap answer beats a contact entry.
        val answers = fastLookupMap.getAll(variations)
        val contacts = contactsCache.getAll(variations)
        for (v in variations) {
            cachedNameAt(v, phone, answers, contacts)?.let { return it }
        }

        return null
    }

    /** Every spelling of the number to look up in one pass. */
    private fun spellingsToAskFor(phone: String): List<String> {
        // Order: raw, digits-and-plus, normalized, then the normalized number with "+91", "91" and
        // "0" prefixes, at most 6 entries; digits-and-plus and normalized are skipped when equal
        // to an earlier one. cachedNameAt discards spellings isSamePerson rejects.
        val aliases = ArrayList<String>(6)
        aliases += phone
        val clean = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        if (clean.isNotBlank() && clean != phone) aliases += clean
        val e164 = PhoneNumberNormalizer.normalize(phone)
        if (e164.isNotBlank() && e164 != clean && e164 != phone) aliases += e164
        if (e164.isNotBlank()) {
            aliases += "+91$e164"
            aliases += "91$e164"
            aliases += "0$e164"
        }
        return aliases
    }

    /** Same as [getFastName] but against maps that were already read. */
    private fun cachedNameIn(
        answers: Map<String, String>,
        contacts: Map<String, CallerEntity>,
        phone: String,
        variations: List<String>
    ): String? {
        for (v in variations) cachedNameAt(v, phone, answers, contacts)?.let { return it }
        return null
    }

    private fun cachedNameAt(
        v: String,
        phone: String,
        answers: Map<String, String>,
        contacts: Map<String, CallerEntity>
    ): String? {
        // A spelling of another person is skipped before either map is read. A contact entry is
        // also checked by its own phone field, which can differ from the key it is stored under.
        if (!isSamePerson(v, phone)) return null
        answers[v]?.let { if (isValidCachedName(it, phone)) return it.trim() }
        contacts[v]?.let {
            if (isSamePerson(it.phone, phone) && isValidCachedName(it.name, phone)) return it.name.trim()
        }
        return null
    }

    /**
     * Clears only the remembered canonical names; the other name caches stay.
     */
    fun clearCanonicalNameCache() {
        canonicalNameCache.clear()
    }

    /**
     * Full name-cache reset. Callers should pair it with [reloadPhonebook].
     */
    fun clearAllNames() {
        // Contact entries and both derived lists go too; nothing reloads them here, so names stay
        // empty until a phone-book reload or new puts.
        canonicalNameCache.clear()
        fastLookupMap.clear()
        phonebookLookupCache.clear()
        contactsCache.evictAll()
        invalidateContactSnapshot()
        invalidatePhonebookContacts()
    }

    /**
     * The stable key for one person; falls back to the trimmed number.
     */
    private fun personKey(phone: String): String {
        // Spellings that canonicalKey maps to the same key share one memo entry; a number for
        // which canonicalKey returns empty is keyed by itself, trimmed.
        val clean = ContactKeyRules.canonicalKey(phone)
        return clean.ifEmpty { phone.trim() }
    }

    /**
     * ContactKeyRules decides only when both sides have a canonical key; otherwise only an exact
     * match after trimming counts, so a keyless string never matches a differently written number.
     */
    private fun isSamePerson(a: String, b: String): Boolean {
        return if (ContactKeyRules.canonicalKey(a).isNotEmpty() &&
            ContactKeyRules.canonicalKey(b).isNotEmpty()
        ) {
            ContactKeyRules.isSamePerson(a, b)
        } else {
            a.trim() == b.trim()
        }
    }

    /** Only [spellings] that denote the same person as [phone] — never another number's alias. */
    private fun spellingsOfThisPerson(phone: String, spellings: List<String>): List<String> {
        val mine = ArrayList<String>()
        for (s in spellings) if (s.isNotBlank() && isSamePerson(s, phone)) mine += s
        return mine
    }

    /** Drops the remembered name for this person. */
    private fun forgetRememberedName(phone: String) {
        // Both per-person memos are cleared, a remembered phone-book miss included, so the next
        // lookupPhonebookName asks the provider again.
        val key = personKey(phone)
        canonicalNameCache.remove(key)
        phonebookLookupCache.remove(key)
    }

    private fun rememberName(phone: String, name: String) {
        // The same name goes to both memos, so a later lookupPhonebookName for this person is
        // answered from memory.
        val cleaned = rememberedNameFor(phone, name) ?: return
        val key = personKey(phone)
        canonicalNameCache.set(key, cleaned)
        phonebookLookupCache.set(key, cleaned)
    }

    private fun rememberedNameFor(phone: String, name: String): String? {
        val cleaned = name.trim()
        // Returns the trimmed name, or null when it is blank, a placeholder, or unusable for this
        // phone.
        if (cleaned.isBlank() || isPlaceholderCallerName(cleaned)) return null
        return cleaned.takeIf { CallerNameRules.isUsableCallerName(it, phone) }
    }

    /**
     * Batch form: fills maps owned by the caller that are later applied with putAll.
     */
    private fun rememberName(phone: String, name: String, canonical: MutableMap<String, String>, phonebookAnswers: MutableMap<String, String>) {
        val cleaned = rememberedNameFor(phone, name) ?: return
        val key = personKey(phone)
        canonical[key] = cleaned
        phonebookAnswers[key] = cleaned
    }

    fun scoreNameCandidate(name: String?, phone: String, isContact: Boolean = false): Int =
        scoreNameCandidate(name, phone, isContact, null)

    fun scoreNameCandidate(name: String?, phone: String, isContact: Boolean = false, knownName: String?): Int {
        // Invalid names score -1, below any valid one. Base is 1100 for a contact, 100 otherwise;
        // a case-insensitive match with the known name adds 5000, mixed case 10, a "Dr", "Prof" or
        // "Mr" prefix 20. A mixed-case contact name starting "Dr" that matches scores 1100 + 5000
        // + 10 + 20 = 6130.
        if (name.isNullOrBlank()) return -1
        val trimmed = name.trim()
        if (!isValidCachedName(trimmed, phone)) return -1
        
        var score = if (isContact) 1100 else 100
        
        // A null knownName makes getFastName supply the comparison; an empty string, as
        // resolveCanonicalName passes, skips that lookup and the match bonus.
        val canonical = knownName ?: getFastName(phone)
        if (!canonical.isNullOrBlank()) {
            if (trimmed.equals(canonical.trim(), ignoreCase = true)) {
                score += 5000 // Huge boost if it is a perfect case-insensitive match for the canonical resolved name
            }
        }
        
        // Boost for standard capitalized names
        if (trimmed.any { it.isUpperCase() } && trimmed.any { it.isLowerCase() }) {
            score += 10
        }
        
        // Prefix bias for titles
        if (trimmed.startsWith("Dr", ignoreCase = true) ||
            trimmed.startsWith("Prof", ignoreCase = true) ||
            trimmed.startsWith("Mr", ignoreCase = true)) {
            score += 20
        }

        return score
    }

    /**
     * Resolves the best display name for a number from memory and the given candidates,
     * and remembers the winner.
     */
    fun resolveCanonicalName(
        phone: String,
        candidates: List<Pair<String, Boolean>> = emptyList(), // Pair<Name, isContact>
        fallback: String = ""
    ): String {
        // The normalized number, or digits-and-plus when normalize returns blank, decides whether
        // there is any number to resolve.
        val clean = PhoneNumberNormalizer.normalize(phone).ifBlank {
            phone.replace(NON_DIGIT_PLUS_REGEX, "")
        }
        
        // An empty fallback, or one that is neither a valid name nor the same number, is replaced
        // by the formatted number.
        var finalFallback = fallback
        if (finalFallback.isBlank()) {
            finalFallback = PhoneNumberNormalizer.formatDisplay(phone)
        } else if (!isValidCachedName(finalFallback, phone) && !PhoneNumberNormalizer.isSameNumber(finalFallback, phone)) {
            finalFallback = PhoneNumberNormalizer.formatDisplay(phone)
        }

        // No digits at all: the fallback is returned, or "Unknown Caller" when even that is blank.
        if (clean.isBlank()) return finalFallback.ifBlank { "Unknown Caller" }

        val key = personKey(phone)
        // A remembered per-person name skips all other work.
        canonicalNameCache.get(key)?.let { name ->
            if (isValidCachedName(name, phone)) return name.trim()
        }

        val raw = phone.replace(NON_DIGIT_PLUS_REGEX, "")

        // Maps can hold keys for several different people, so reading a whole map and then
        // filtering by phone number both allocates needlessly and risks picking another
        // contact's name — fetch this number's own spellings directly.
        val myAliases = listOf(phone, raw, clean, "+91$clean", "91$clean", "0$clean")
        val variations = myAliases.filter { it.isNotBlank() && isSamePerson(it, phone) }
        val mapAnswers = fastLookupMap.getAll(variations)
        val mapContacts = contactsCache.getAll(variations)

        // A name already in the spelling maps beats every candidate and is remembered; candidates
        // are only scored when memory has nothing.
        val currentResolved = cachedNameIn(mapAnswers, mapContacts, phone, variations)
        if (!currentResolved.isNullOrBlank() && isValidCachedName(currentResolved, phone)) {
            val cleanedCurrent = currentResolved.trim()
            canonicalNameCache.set(key, cleanedCurrent)
            return cleanedCurrent
        }

        val allCandidates = mutableListOf<Pair<String, Boolean>>()
        
        // Candidates with invalid names are dropped before scoring.
        for (c in candidates) {
            if (c.first.isNotBlank() && isValidCachedName(c.first, phone)) {
                allCandidates.add(Pair(c.first.trim(), c.second))
            }
        }

        // Map answers count as contact names; contact entries keep their own isContact flag.
        for (v in variations) {
            mapAnswers[v]?.let {
                if (isValidCachedName(it, phone)) allCandidates.add(Pair(it.trim(), true))
            }
            mapContacts[v]?.let {
                if (isValidCachedName(it.name, phone)) allCandidates.add(Pair(it.name.trim(), it.isContact))
            }
        }

        if (allCandidates.isNotEmpty()) {
            // If any candidate is a contact name, all non-contact names are discarded, so scoring
            // only ranks contacts; an exact repeat of a name is scored once.
            val hasContact = allCandidates.any { it.second }
            val eligible = if (hasContact) allCandidates.filter { it.second } else allCandidates
            
            // Unique by name
            val uniqueEligible = eligible.distinctBy { it.first }
            
            // Find best scoring name candidate
            val best = uniqueEligible.maxByOrNull { 
                // currentResolved is always null at this point, so "" is passed as the known name,
                // which stops scoreNameCandidate from calling getFastName and gives no match
                // bonus.
                scoreNameCandidate(it.first, phone, it.second, currentResolved ?: "") 
            }
            
            best?.first?.takeIf { isValidCachedName(it, phone) }?.let { name ->
                val finalName = name.trim()
                // The winner is stored in canonicalNameCache only, not in phonebookLookupCache.
                canonicalNameCache.set(key, finalName)
                return finalName
            }
        }

        // With no usable candidate nothing is remembered and the fallback is returned.
        return finalFallback
    }

    /** Sets the tag under every spelling of this number; the name is kept. */
    fun updateCallerTag(phone: String, tag: String) {
        // The tag is written under raw, digits-and-plus, normalized and variation spellings of
        // this person; a missing entry is created with the name getFastName finds, or an empty
        // name, which getAllContactsCached then leaves out.
        val raw = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        val keys = listOf(phone, raw, PhoneNumberNormalizer.normalize(phone))
            .plus(PhoneNumberNormalizer.getVariations(phone))
            .filter { it.isNotBlank() }
            .distinct()
        invalidateContactSnapshot()
        for (k in spellingsOfThisPerson(phone, keys)) {
            val existing = contactsCache.get(k)
            if (existing != null) {
                contactsCache.put(k, existing.copy(tag = tag))
            } else {
                contactsCache.put(
                    k,
                    CallerEntity(phone = k, name = getFastName(k) ?: "", tag = tag, isContact = true)
                )
            }
        }
    }

    /**
     * Rejects null or blank, placeholders, and names CallerNameRules.displayName reduces to blank
     * for this phone. The last test needs one letter, digit, other-symbol or surrogate character:
     * "---" fails, while an emoji stored as a surrogate pair passes.
     */
    fun isValidCachedName(name: String?, phone: String): Boolean {
        if (name.isNullOrBlank()) return false
        val trimmed = name.trim()
        if (trimmed.isBlank()) return false
        if (isPlaceholderCallerName(trimmed)) return false
        if (CallerNameRules.displayName(trimmed, phone).isBlank()) return false
        return trimmed.any { it.isLetterOrDigit() || Character.getType(it) == Character.OTHER_SYMBOL.toInt() || Character.isSurrogate(it) }
    }

    /**
     * Phone-book name for [rawPhone]: memory first, then the contacts provider. A miss is
     * remembered. With [writeToDirectory] a found name is also written to the fast name caches
     * via [putFastName].
     */
    internal fun lookupPhonebookName(context: Context, rawPhone: String, writeToDirectory: Boolean): String? {
        if (rawPhone.isBlank() || rawPhone.equals("Unknown", ignoreCase = true)) return null
        val key = personKey(rawPhone)

        // Memo first: the miss sentinel answers null and a valid name answers directly, both
        // counted as memory answers; an entry that no longer validates is removed and the provider
        // is asked.
        phonebookLookupCache.get(key)?.let { cached ->
            if (cached == NO_NAME_IN_PHONEBOOK) {
                memoryAnswers.incrementAndGet()
                return null
            }
            if (isValidCachedName(cached, rawPhone)) {
                memoryAnswers.incrementAndGet()
                return cached
            }
            phonebookLookupCache.remove(key)
        }

        // Without permission the result is null and no miss is recorded, so a later grant is not
        // masked by the memo.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        phoneBookQuestions.incrementAndGet()

        val clean = rawPhone.replace(NON_DIGIT_PLUS_REGEX, "")
        val last10 = PhoneNumberNormalizer.normalize(rawPhone)
        // Forms are tried one at a time with ContactLookupHelper, each scan capped at
        // PHONEBOOK_ROW_SCAN_LIMIT rows; a name that fails validation moves on to the next form
        // instead of ending the search.
        val queryForms = phonebookSpellings(rawPhone, clean, last10)

        for (q in queryForms) {
            val name = ContactLookupHelper.scanPhoneLookupName(
                context = context,
                rawPhone = rawPhone,
                number = q,
                maxRows = PHONEBOOK_ROW_SCAN_LIMIT,
            )
            if (name != null) {
                rememberPhonebookAnswer(rawPhone, name, writeToDirectory)?.let { return it }
            }
        }

        // The direct NUMBER / NORMALIZED_NUMBER query runs only when every form missed.
        val directName = scanDirectPhoneRows(
            context = context,
            rawPhone = rawPhone,
            clean = clean,
            last10 = last10,
            queryForms = queryForms
        )
        if (directName != null) {
            rememberPhonebookAnswer(rawPhone, directName, writeToDirectory)?.let { return it }
        }

        // The miss is remembered under the person key until forgetRememberedName, a clear, or a
        // phone-book load that writes a name for the same key.
        phonebookLookupCache.set(personKey(rawPhone), NO_NAME_IN_PHONEBOOK)
        return null
    }

    private fun rememberPhonebookAnswer(rawPhone: String, name: String, writeToDirectory: Boolean): String? {
        // Null means the name was invalid and the caller keeps searching. With writeToDirectory,
        // putFastName runs first and rewrites the memos itself; the set calls below then store the
        // same trimmed name either way.
        if (!isValidCachedName(name, rawPhone)) return null
        if (writeToDirectory) putFastName(rawPhone, name.trim())
        val key = personKey(rawPhone)
        canonicalNameCache.set(key, name.trim())
        phonebookLookupCache.set(key, name.trim())
        return name.trim()
    }

    /** Spellings to ask the phone book for, without duplicates. */
    private fun phonebookSpellings(rawPhone: String, clean: String, last10: String): List<String> {
        // Order: digits-and-plus, normalized, raw, then variations, each added once; the list
        // stays short, so the contains checks cost little.
        val forms = ArrayList<String>(10)
        if (clean.isNotBlank()) forms += clean
        if (last10.isNotBlank() && last10 != clean) forms += last10
        if (rawPhone.isNotBlank() && rawPhone != clean && rawPhone != last10) forms += rawPhone
        for (v in PhoneNumberNormalizer.getVariations(rawPhone)) {
            if (v.isNotBlank() && v !in forms) forms += v
        }
        return forms
    }

    /** Matches NUMBER / NORMALIZED_NUMBER rows directly, with a suffix match for longer numbers. */
    private fun scanDirectPhoneRows(
        context: Context,
        rawPhone: String,
        clean: String,
        last10: String,
        queryForms: List<String>
    ): String? {
        try {
            val forms = LinkedHashSet<String>().apply { addAll(queryForms) }
            // The prefixed forms are added only when the normalized number is exactly 10
            // characters long.
            if (last10.length == 10) {
                forms += "+91$last10"
                forms += "0$last10"
                forms += "91$last10"
            }

            // Suffix: the normalized number when it has at least 7 characters, else the last 7 of
            // digits-and-plus; under 6 characters no LIKE clause is added. For clean "12345" with
            // a blank normalized form the suffix is "12345" (5), so only the IN clauses run.
            val suffix = if (last10.length >= 7) last10 else clean.takeLast(7)
            // One placeholder list serves both IN clauses, so args holds the forms twice in the
            // same order, then two "%suffix" patterns: 3 forms give 3 + 3 + 2 = 8 arguments.
            val placeholders = forms.joinToString(",") { "?" }
            val useSuffix = suffix.length >= 6
            val selection = buildString {
                append(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                append(" IN (").append(placeholders).append(')')
                append(" OR ")
                append(ContactsContract.CommonDataKinds.Phone.NUMBER)
                append(" IN (").append(placeholders).append(')')
                if (useSuffix) {
                    append(" OR ")
                    append(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    append(" LIKE ? OR ")
                    append(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                    append(" LIKE ?")
                }
            }

            val args = buildList {
                forms.forEach { add(it) }
                forms.forEach { add(it) }
                if (useSuffix) {
                    add("%$suffix")
                    add("%$suffix")
                }
            }.toTypedArray()

            val proj = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
            )
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                proj,
                selection,
                args,
                null
            )?.use { pc ->
                val nameIdx = pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numIdx = pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val normIdx = pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                while (pc.moveToNext()) {
                    val nm = if (nameIdx >= 0) pc.getString(nameIdx) else null
                    val num = if (numIdx >= 0) pc.getString(numIdx) else null
                    val norm = if (normIdx >= 0) pc.getString(normIdx) else null
                    // The first row with a valid name that nameBelongsTo accepts for this number
                    // wins; rows of other numbers sharing the same ending can match the LIKE
                    // clause and are returned only if nameBelongsTo accepts them.
                    if (!isValidCachedName(nm, rawPhone)) continue
                    if (!nameBelongsTo(rawPhone, nm, num ?: norm)) continue
                    val trimmed = nm?.trim().orEmpty()
                    if (trimmed.isNotBlank()) return trimmed
                }
            }
        } catch (e: Exception) {
            SafeLog.w("FastCacheManager", "Direct CommonDataKinds.Phone query warning: ${e.message}")
        }
        return null
    }

    /** Trigger caller contact match queries immediately for single UI lookup. */
    fun queryPhonebookSync(context: Context, phone: String): String? {
        // Checks contactsCache only under the exact given key, then does the full lookup with
        // writeToDirectory, so a found name also lands in the fast caches and triggers a
        // name-change notice. It may query the provider on the calling thread.
        if (phone.isBlank() || phone.equals("Unknown", ignoreCase = true)) return null
        contactsCache.get(phone)?.let { e ->
            if (isSamePerson(e.phone, phone) && isValidCachedName(e.name, phone)) {
                return e.name.trim()
            }
        }
        return lookupPhonebookName(context, phone, writeToDirectory = true)
    }

    /** Instant read of the phone-book memo — never [lookupPhonebookName] (it can hit the provider). */
    fun getCachedPhonebookName(phone: String): String? {
        // Unlike lookupPhonebookName, an invalid memo is left in place; this read never writes.
        if (phone.isBlank()) return null
        val cached = phonebookLookupCache.get(personKey(phone)) ?: return null
        if (cached == NO_NAME_IN_PHONEBOOK) return null
        if (isValidCachedName(cached, phone)) return cached
        return null
    }

    /** Mark [phone] as "phone-book has no saved name" without touching the provider. */
    fun rememberPhonebookHasNoName(phone: String) {
        if (phone.isBlank()) return
        // Overwrites any remembered name for the person with the miss sentinel.
        phonebookLookupCache.set(personKey(phone), NO_NAME_IN_PHONEBOOK)
    }

    /** True when [lookupPhonebookName] already concluded this number has no device-contact name. */
    fun isPhonebookMissRemembered(phone: String): Boolean {
        if (phone.isBlank()) return false
        val cached = phonebookLookupCache.get(personKey(phone)) ?: return false
        return cached == NO_NAME_IN_PHONEBOOK
    }

    fun updateCallLogs(logs: List<CallLogEntity>) {
        // Replaces the whole list under its lock, keeping only the first MAX_CALL_LOGS entries in
        // the given order.
        synchronized(callLogsCache) {
            callLogsCache.clear()
            callLogsCache.addAll(logs.take(MAX_CALL_LOGS))
        }
    }

    fun updateFavorites(favs: List<CallerEntity>) {
        // Replaces the list under its lock, keeping the first MAX_FAVORITES entries in the given
        // order.
        synchronized(favoritesCache) {
            favoritesCache.clear()
            favoritesCache.addAll(favs.take(MAX_FAVORITES))
            if (favoritesCache.size > MAX_FAVORITES) {
                val removeCount = favoritesCache.size - MAX_FAVORITES
                repeat(removeCount) {
                    favoritesCache.removeAt(favoritesCache.size - 1)
                }
            }
        }
    }

    fun addFavorite(caller: CallerEntity) {
        synchronized(favoritesCache) {
            // Duplicates are detected by exact phone string only; a new favourite goes to the head
            // and, past MAX_FAVORITES, the last one is dropped.
            if (favoritesCache.none { it.phone == caller.phone }) {
                favoritesCache.add(0, caller)
                if (favoritesCache.size > MAX_FAVORITES) {
                    favoritesCache.removeAt(favoritesCache.size - 1)
                }
            }
        }
    }

    fun removeFavorite(phone: String) {
        synchronized(favoritesCache) {
            // Exact phone match only, unlike removeContact, which also matches digits-and-plus and
            // normalized spellings.
            favoritesCache.removeAll { it.phone == phone }
        }
    }

    /**
     * Copies are taken under the list lock, so callers can iterate them while the caches change.
     */
    fun getCachedRecentLogs(): List<CallLogEntity> = synchronized(callLogsCache) { callLogsCache.toList() }
    fun getCachedFavorites(): List<CallerEntity> = synchronized(favoritesCache) { favoritesCache.toList() }

    /** Every spelling under which this number's business contact may be stored. */
    private fun businessContactKeys(phone: String): List<String> {
        // Raw, digits-and-plus, normalized and variations, in that order without repeats; these
        // are the keys putBusinessContact registers in the reverse index.
        if (phone.isBlank()) return emptyList()
        val aliases = LinkedHashSet<String>()
        aliases.add(phone)
        phone.replace(NON_DIGIT_PLUS_REGEX, "").takeIf { it.isNotBlank() }?.let { aliases.add(it) }
        PhoneNumberNormalizer.normalize(phone).takeIf { it.isNotBlank() }?.let { aliases.add(it) }
        PhoneNumberNormalizer.getVariations(phone).forEach { if (it.isNotBlank()) aliases.add(it) }
        return aliases.toList()
    }

    /** Refreshes only the business contacts that changed. */
    fun updateBusinessContacts(contacts: List<BusinessContactEntity>) {
        // Deleted and phoneless rows are dropped; when a phone appears twice, the later row wins.
        val canonical = contacts
            .filter { !it.isDeleted && it.phone.isNotBlank() }
            .associateBy { it.phone }

        val changed = HashSet<String>()
        // A phone counts as changed when its stored row differs by equals, or when its hot entry
        // is gone from businessContactsCache.
        canonical.forEach { (phone, contact) ->
            val staleCanonical = businessContactsByPhone.get(phone) != contact
            val hotCache = businessContactsCache.get(phone)
            if (staleCanonical || hotCache == null) changed.add(phone)
        }
        // Phones held before but absent from this snapshot are changed too, and end up removed.
        businessContactsByPhone.snapshot().keys.forEach { phone ->
            if (!canonical.containsKey(phone)) changed.add(phone)
        }
        if (changed.isEmpty()) return

        // An overlay saved under an old number resolves only through aliases. Invalidate those
        // first, then refresh the affected hot keys only.
        val affected = LinkedHashSet<String>().apply { changed.forEach { addAll(businessContactKeys(it)) } }
        changed.forEach { invalidateBusinessContact(it) }
        canonical.forEach { (phone, contact) -> if (phone in changed) putBusinessContact(contact) }
        affected.addAll(changed.flatMap { businessContactKeys(it) })

        // Each affected key goes to its sole claimant or, with several, to the one latest in the
        // snapshot's order; a key whose claimants are all gone stays empty. If A and then B both
        // list spelling S, S ends up pointing at B.
        affected.forEach { key ->
            val candidates = businessContactPhonesByKey.get(key) ?: return@forEach
            if (candidates.isEmpty()) return@forEach
            val winner = if (candidates.size == 1) {
                candidates.first()
            } else {
                canonical.entries.lastOrNull { it.key in candidates }?.key
            } ?: return@forEach
            canonical[winner]?.let { businessContactsCache.set(key, it) }
        }
    }

    fun putBusinessContact(contact: BusinessContactEntity) {
        if (contact.phone.isBlank()) return
        // A deleted row removes the contact instead of storing it.
        if (contact.isDeleted) {
            invalidateBusinessContact(contact.phone)
            return
        }
        val phone = contact.phone
        val clean = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        val e164 = PhoneNumberNormalizer.normalize(phone)
        // Written under every spelling; an alias another contact already held is overwritten, so
        // the last put wins, while the reverse index keeps both phones for updateBusinessContacts
        // to arbitrate.
        businessContactsCache.set(phone, contact)
        if (clean.isNotBlank()) businessContactsCache.set(clean, contact)
        if (e164.isNotBlank()) businessContactsCache.set(e164, contact)
        PhoneNumberNormalizer.getVariations(phone).forEach { businessContactsCache.set(it, contact) }
        businessContactKeys(phone).forEach { key ->
            var phones = businessContactPhonesByKey.get(key)
            if (phones == null) {
                // The set is stored first and filled afterwards; it is a concurrent set so adds
                // through the cached reference can run from several threads.
                val fresh: MutableSet<String> = ConcurrentHashMap.newKeySet()
                businessContactPhonesByKey.put(key, fresh)
                phones = fresh
            }
            phones.add(phone)
        }
        businessContactsByPhone[phone] = contact
    }

    fun getBusinessContact(phone: String?): BusinessContactEntity? {
        if (phone.isNullOrBlank()) return null
        val clean = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        val e164 = PhoneNumberNormalizer.normalize(phone)
        // Tries only raw, digits-and-plus and normalized keys; putBusinessContact also stored the
        // variations, so a caller passing a variation spelling matches on the raw lookup.
        return businessContactsCache.get(phone) 
            ?: (if (clean.isNotBlank()) businessContactsCache.get(clean) else null)
            ?: (if (e164.isNotBlank()) businessContactsCache.get(e164) else null)
    }

    fun invalidateBusinessContact(phone: String) {
        if (phone.isBlank()) return
        val clean = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        val e164 = PhoneNumberNormalizer.normalize(phone)
        // A snapshot must remove old overlays together; leaving an alias behind would keep
        // answering with the removed contact.
        businessContactsCache.remove(phone)
        if (clean.isNotBlank()) businessContactsCache.remove(clean)
        if (e164.isNotBlank()) businessContactsCache.remove(e164)
        PhoneNumberNormalizer.getVariations(phone).forEach { businessContactsCache.remove(it) }
        // The phone leaves each key's claimant set and an emptied set is dropped. Hot keys are
        // removed even when another contact also claimed them; updateBusinessContacts reassigns
        // such keys, a direct call does not.
        businessContactKeys(phone).forEach { key ->
            businessContactPhonesByKey[key]?.let { phones ->
                phones.remove(phone)
                if (phones.isEmpty()) businessContactPhonesByKey.remove(key)
            }
        }
        businessContactsByPhone.remove(phone)
    }
    /**
     * Device-contact picker list, filled by getAllPhonebookContacts or a phone-book load and
     * cleared by invalidateContactSnapshot and invalidatePhonebookContacts.
     */
    @Volatile private var cachedPhonebookContacts: List<CallerEntity>? = null

    fun getAllPhonebookContacts(context: Context): List<CallerEntity> {
        // The memoized list is returned as is; without READ_CONTACTS an empty list comes back and
        // nothing is memoized.
        cachedPhonebookContacts?.let { return it }
        val contacts = mutableListOf<CallerEntity>()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return contacts

        val seenPhones = mutableSetOf<String>()
        try {
            val cursor = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )

            cursor?.use {
                val nameIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                while (it.moveToNext()) {
                    val name = if (nameIdx >= 0) it.getString(nameIdx) else null
                    val rawNumber = if (numIdx >= 0) it.getString(numIdx) else null
                    if (!name.isNullOrBlank() && !rawNumber.isNullOrBlank()) {
                        val cleanNumber = rawNumber.replace(NON_DIGIT_PLUS_REGEX, "")
                        // Rows arrive sorted by display name, so for a number saved under two
                        // names the alphabetically first one is kept; numbers shorter than 3
                        // characters are skipped.
                        if (cleanNumber.length >= 3 && seenPhones.add(cleanNumber)) {
                            contacts.add(
                                CallerEntity(
                                    phone = cleanNumber,
                                    name = name.trim(),
                                    isContact = true
                                )
                            )
                        }
                    }
                }
            }
            // Unlike prewarmPhonebook, this list is memoized with no size check.
            if (cursor != null) {
                cachedPhonebookContacts = contacts
            }
        } catch (e: Exception) {
            // On failure the rows read so far are returned and nothing is memoized.
            SafeLog.e("FastCacheManager", "Error querying contacts for contact book: ${e.message}")
        }
        return contacts
    }

    /** Off main thread — for the device-contact picker on large books. */
    suspend fun getAllPhonebookContactsAsync(context: Context): List<CallerEntity> =
        withContext(Dispatchers.IO) {
            // Same blocking read moved to the IO dispatcher; it shares the same memo.
            getAllPhonebookContacts(context)
        }

    /**
     * The broadest reset: it also drops the business index and canonical rows that
     * clearAllUserCaches keeps, but leaves ContactLookupHelper's cache alone.
     */
    fun clear() {
        synchronized(callLogsCache) { callLogsCache.clear() }
        synchronized(favoritesCache) { favoritesCache.clear() }
        contactsCache.evictAll()
        invalidateContactSnapshot()
        invalidatePhonebookContacts()
        fastLookupMap.clear()
        businessContactsCache.clear()
        businessContactsByPhone.clear()
        businessContactPhonesByKey.clear()
        phonebookLookupCache.clear()
        canonicalNameCache.clear()
        optimisticRatingsMap.clear()
        cachedCommentsMap.clear()
        userRatedPhones.clear()
        isPrewarmed = false
    }

    fun getDeviceId(context: Context): String {
        // Any Throwable from the lookup yields an empty string.
        return try {
            LicenseSecurityManager.getHardwareDeviceId(context)
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * Sum of row weights without keys; 1000 rows of about 150 bytes each weigh about 150,000, far
     * under CONTACT_SNAPSHOT_BYTES.
     */
    private fun weighPreparedContacts(contacts: List<CallerEntity>): Long =
        contacts.fold(0L) { total, contact -> total + weighContactRow(contact) }

    /**
     * Two bytes per UTF-16 char plus 16, and 0 for null: "abc" weighs 3 * 2 + 16 = 22.
     */
    private fun textBytes(value: String?): Long =
        if (value == null) 0L else value.length.toLong() * 2L + 16L

    private fun weighContact(key: String, contact: CallerEntity): Long =
        textBytes(key) + weighContactRow(contact)

    /**
     * Eight text fields plus a fixed 96; each null field adds 0 and each empty string 16, so a
     * 10-character phone and 4-character name add 36 + 24 to the 96.
     */
    private fun weighContactRow(contact: CallerEntity): Long =
        textBytes(contact.phone) +
            textBytes(contact.name) +
            textBytes(contact.spamCategory) +
            textBytes(contact.tag) +
            textBytes(contact.location) +
            textBytes(contact.carrier) +
            textBytes(contact.avatarUrl) +
            textBytes(contact.notes) +
            96L

    /**
     * Key, value and a fixed 48: a 10-character key with a 4-character name weighs 36 + 24 + 48 =
     * 108.
     */
    private fun weighName(key: String, value: String): Long =
        textBytes(key) + textBytes(value) + 48L

    /**
     * Key plus twelve text fields plus a fixed 160.
     */
    private fun weighBusinessContact(key: String, contact: BusinessContactEntity): Long =
        textBytes(key) +
            textBytes(contact.phone) +
            textBytes(contact.name) +
            textBytes(contact.company) +
            textBytes(contact.role) +
            textBytes(contact.email) +
            textBytes(contact.leadStatus) +
            textBytes(contact.tags) +
            textBytes(contact.notes) +
            textBytes(contact.whatsappInboxCode) +
            textBytes(contact.dealTitle) +
            textBytes(contact.quotationNumber) +
            textBytes(contact.quotationNotes) +
            160L

    /** Bounded read-through comments cache — weighs bytes, not rows. */
    fun putCachedComments(phone: String, comments: List<PhoneCommentEntity>) {
        if (phone.isBlank()) return
        val digits = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        val normalized = PhoneNumberNormalizer.normalize(phone)
        // The same list is stored under every spelling and each key is charged separately, so four
        // spellings of a 4-comment list cost about four times 1024 plus the keys.
        cachedCommentsMap[phone] = comments
        if (digits.isNotBlank()) cachedCommentsMap[digits] = comments
        if (normalized.isNotBlank()) cachedCommentsMap[normalized] = comments
        PhoneNumberNormalizer.getVariations(phone).forEach { v ->
            if (v.isNotBlank()) cachedCommentsMap[v] = comments
        }
    }

    /** Returns null on a true miss. */
    fun getCachedComments(phone: String): List<PhoneCommentEntity>? {
        if (phone.isBlank()) return null
        // Spellings are tried in the same order as the writes; an empty cached list counts as a
        // hit, not a miss.
        cachedCommentsMap[phone]?.let { return it }
        val digits = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        if (digits.isNotBlank()) cachedCommentsMap[digits]?.let { return it }
        val normalized = PhoneNumberNormalizer.normalize(phone)
        if (normalized.isNotBlank()) cachedCommentsMap[normalized]?.let { return it }
        PhoneNumberNormalizer.getVariations(phone).forEach { v ->
            cachedCommentsMap[v]?.let { return it }
        }
        return null
    }

    /**
     * After a user saves feedback, keep the new rating in RAM under every spelling of the
     * number and mark the number as rated.
     */
    fun putOptimisticRating(phone: String, rating: Float, count: Int = 1) {
        // Ratings go under the variations as well, but the rated flag only under raw,
        // digits-and-plus and normalized, the three spellings hasUserRated checks.
        val digits = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        val e164 = PhoneNumberNormalizer.normalize(phone)
        val payload = rating to count
        optimisticRatingsMap[phone] = payload
        if (digits.isNotBlank()) optimisticRatingsMap[digits] = payload
        if (e164.isNotBlank()) optimisticRatingsMap[e164] = payload
        PhoneNumberNormalizer.getVariations(phone).forEach { v ->
            if (v.isNotBlank()) optimisticRatingsMap[v] = payload
        }
        userRatedPhones.put(phone, true)
        if (digits.isNotBlank()) userRatedPhones.put(digits, true)
        if (e164.isNotBlank()) userRatedPhones.put(e164, true)
    }

    fun getOptimisticRating(phone: String): Pair<Float, Int>? {
        if (phone.isBlank()) return null
        // The first hit in the write order wins; spellings are tried raw, digits-and-plus,
        // normalized, then variations.
        optimisticRatingsMap[phone]?.let { return it }
        val digits = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        if (digits.isNotBlank()) optimisticRatingsMap[digits]?.let { return it }
        val e164 = PhoneNumberNormalizer.normalize(phone)
        if (e164.isNotBlank()) optimisticRatingsMap[e164]?.let { return it }
        PhoneNumberNormalizer.getVariations(phone).forEach { v ->
            optimisticRatingsMap[v]?.let { return it }
        }
        return null
    }

    fun hasUserRated(phone: String): Boolean {
        // The raw spelling is checked even when blank; the digits-and-plus and normalized checks
        // are skipped when those forms are blank.
        if (userRatedPhones.containsKey(phone)) return true
        val digits = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        if (digits.isNotBlank() && userRatedPhones.containsKey(digits)) return true
        val e164 = PhoneNumberNormalizer.normalize(phone)
        if (e164.isNotBlank() && userRatedPhones.containsKey(e164)) return true
        return false
    }

}
