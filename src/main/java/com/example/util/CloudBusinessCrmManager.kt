/*
 * Keeps the signed-in account's work contact book in a byte-bounded in-memory cache keyed by
 * normalized phone number, and publishes it as two sorted StateFlows, one for active rows and one
 * for the recycle bin, along with state flows for the book, the bin and the last failure. Login
 * binds the account, attaches the Room book, restores the JSON snapshot file and the local rows,
 * and then, if the shared-workspace switch is on, fetches and merges the cloud copy. Every edit
 * goes to the cache and the published lists first, then to Room in the background, then to the
 * cloud endpoint. Rows the cloud did not take wait in pendingCloudSync, and a later fetch merges
 * and resends them. HTTP outcomes are sorted into failure kinds, which pick the user-facing text
 * delivered through a callback or a rate-limited toast.
 */
package com.example.util

import android.content.Context
import android.widget.Toast

import com.example.data.dao.BusinessCrmDao
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.model.BusinessContactMerge
import com.example.data.model.EnquiryEntity
import com.example.data.model.LeadStatusConstants
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.CrmSharedWorkspaceSync
import com.example.util.syncEnquiryToCloud as uploadEnquiryToCloud

import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Central read-model and sync coordinator for the signed-in user's shared work contact book.
 *
 * All reads come from a process-local in-memory snapshot, never from per-request Room queries.
 */
object CloudBusinessCrmManager {
    private const val TAG = "CloudBusinessCrm"
    /**
     * Minimum gap between two toasts raised by reportFailure when the caller gave no onError
     * callback.
     */
    private const val AUTOMATIC_NOTICE_COOLDOWN_MS = 8000L
    /**
     * Snapshot file in the secure backup directory. It holds the owner phone, a write time, every
     * cached contact and every pending row.
     */
    private const val CRM_CACHE_FILE_NAME = "whocaller_crm_cache.json"
    /**
     * Rows per request in shareRows. For example, 450 rows go out as batches of 200, 200 and 50.
     */
    private const val CRM_SHARE_BATCH_SIZE = 200
    /**
     * Serves as both the fetch throttle in fetchFromCloud and the polling period of the
     * shared-workspace watcher.
     */
    private const val MIN_REFETCH_INTERVAL_MS = 2000L

    // Max raw bytes held for the in-memory CRM read-model (entity fields + handle).
    private const val CRM_CONTACTS_CACHE_BYTES = 8L * 1024 * 1024

    /**
     * SupervisorJob keeps one failed launch from cancelling the sibling jobs in this scope. Every
     * background write, share and fetch runs here on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The single source both published lists are rebuilt from. Each entry's key equals its row's
     * phone, because every writer stores the row under the phone it carries, and
     * purgeExpiredRecycledItems relies on that to remove by it.phone. Entries are weighed by
     * contactMemoryBytes against the byte limit above.
     */
    internal val contactsCache = ByteBoundedLruCache<String, BusinessContactEntity>(CRM_CONTACTS_CACHE_BYTES) { key, contact ->
        contactMemoryBytes(key, contact)
    }

    // Recycle-bin rows are excluded from the main contact list:
    //  - businessContacts == active accounts
    //  - recycledContacts == the recycle bin only
    private val _businessContacts = MutableStateFlow<List<BusinessContactEntity>>(emptyList())
    /**
     * Active rows only, in activeOrder. The whole list is replaced on every change, never mutated
     * in place.
     */
    val businessContacts: StateFlow<List<BusinessContactEntity>> = _businessContacts.asStateFlow()

    private val _recycledContacts = MutableStateFlow<List<BusinessContactEntity>>(emptyList())
    val recycledContacts: StateFlow<List<BusinessContactEntity>> = _recycledContacts.asStateFlow()

    /**
     * True only while fetchFromCloudNow runs. Its finally block resets it even on failure or
     * cancellation.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Set true at the end of the login coroutine, after the first fetch or local publish.
     * onUserLogout sets it false.
     */
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    /**
     * The state of the phone's own copy of the book. The screens read this rather than
     * interpreting the raw list: an empty list cannot tell "nothing has loaded yet" apart from
     * "a fetch failed" apart from "the book really is empty".
     */
    private val _bookState = MutableStateFlow<CrmBookState>(CrmBookState.Loading)
    val bookState: StateFlow<CrmBookState> = _bookState.asStateFlow()

    /** Recycle Bin counterpart of [bookState]. */
    private val _binState = MutableStateFlow<CrmBookState>(CrmBookState.Loading)
    val binState: StateFlow<CrmBookState> = _binState.asStateFlow()

    /**
     * The latest failure passed to reportFailure. A later success does not clear it; only
     * clearPendingFailure does.
     */
    private val _pendingFailure = MutableStateFlow<CrmSyncFailure?>(null)
    val pendingFailure: StateFlow<CrmSyncFailure?> = _pendingFailure.asStateFlow()

    /**
     * The running fetch, so that concurrent fetchFromCloud callers await one request instead of
     * starting several.
     */
    private val fetchInFlight = AtomicReference<Deferred<List<BusinessContactEntity>>?>(null)

    // Newest contact first, then by number.
    private val activeOrder: Comparator<BusinessContactEntity> =
        compareByDescending<BusinessContactEntity> { it.lastContactedTimestamp }.thenBy { it.phone }

    // Most recently recycled first, then by number.
    private val recycledOrder: Comparator<BusinessContactEntity> =
        compareByDescending<BusinessContactEntity> { it.deletedAt }.thenBy { it.phone }

    /**
     * The last published active/recycled pair. publishContactChange splices a single row into it,
     * so it must always match what the two flows hold. It is volatile because UI and IO threads
     * both read it.
     */
    @Volatile
    internal var publishedLists = PublishedCrmLists(emptyList(), emptyList())

    /**
     * Sent as deviceId in every payload and snapshot row. It stays empty until onUserLogin sets
     * it, and logout does not reset it.
     */
    @Volatile
    internal var cachedDeviceId: String = ""

    /**
     * Fallback owner phone for the snapshot file when the session has no phone number. Logout
     * clears it.
     */
    @Volatile
    internal var cachedUserPhone: String = ""

    /**
     * At most one sharing job per normalized number, used by saveContact so that a newer save of
     * the same number cancels the older job.
     */
    private val pendingWriteJobs = ConcurrentHashMap<String, Job>()

    // Contacts changed on this phone that the shared workspace has not taken yet.
    internal val pendingCloudSync = ConcurrentHashMap<String, BusinessContactEntity>()

    /**
     * Outlives logout because onUserLogout does not reset it. That lets bindAccount notice when
     * the next login is a different account.
     */
    @Volatile
    private var bookOwnerPhone: String = ""

    /**
     * Reported with kind REJECTED when updateLeadStatus refuses a stage change.
     */
    internal val stageChangeNotAllowedMessage =
        "This client has already moved past that stage, so their stage was left as it is."

    private val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Built lazily on the first request. It starts from AppConfig's pinned client and caps each
     * whole call at 10 seconds.
     */
    private val httpClient: OkHttpClient by lazy {
        AppConfig.buildPinnedClient().newBuilder()
            .callTimeout(10000L, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Only the latest persist is kept: each schedule cancels the previous job. A write already
     * running is not interrupted, because persistCachedContacts has no suspension point.
     */
    private var cachePersistJob: Job? = null

    /**
     * Time of the last automatic toast. Zero lets the first toast through at once.
     */
    @Volatile
    private var lastAutomaticNoticeAtMillis: Long = 0L

    /**
     * Time of the last successful fetch. Zero means no fetch yet, which skips the throttle check.
     */
    @Volatile
    internal var lastFetchAtMillis: Long = 0L

    /**
     * Null until attachLocalDatabase finds a database. While it is null, every local-book helper
     * returns without doing anything.
     */
    @Volatile
    private var localCrmDao: BusinessCrmDao? = null

    /**
     * The poller started by watchSharedWorkspace. It is kept so a second call does not start a
     * second loop.
     */
    @Volatile
    private var sharedWorkspaceWatch: Job? = null

    /**
     * Read from AppConfig on every access. Each call appends its action as a query parameter.
     */
    internal val PRIMARY_URL: String
        get() = AppConfig.cloudApiUrl

    /** Clears the surfaced failure, for callers that render their own message and must not repeat it. */
    fun clearPendingFailure() {
        _pendingFailure.value = null
    }

    /**
     * Estimates a cache entry's weight as 2 bytes per UTF-16 unit of the key and text fields, plus
     * 256 bytes for everything else. Example: a 12-char key, 10-char name, 8-char company and all
     * other fields empty give (12+10+8)*2 = 60, so 316 bytes. Numeric and boolean fields are
     * covered only by the fixed 256.
     */
    private fun contactMemoryBytes(key: String, contact: BusinessContactEntity): Long {
        // ~2 bytes per UTF-16 code unit + fixed overhead for primitives and wrapper objects.
        val strBytes = (key.length + contact.name.length + contact.company.length +
            contact.role.length + contact.email.length + contact.leadStatus.length +
            contact.tags.length + contact.notes.length + contact.whatsappInboxCode.length +
            contact.dealTitle.length + contact.quotationNumber.length + contact.quotationNotes.length +
            contact.projectScope.length + contact.deliveryDocketNo.length + contact.deliveryNotes.length +
            contact.amcServiceTerms.length + contact.amcNotes.length + contact.crmUniqueId.length).toLong() * 2L
        return strBytes + 256L
    }

    /** Call on login/session restore after user profile and cloud sync are wired. */
    fun onUserLogin(context: Context, phone: String, deviceId: String = "") {
        // Returns at once. The steps below run in order on an IO coroutine, and each one depends
        // on the state left by the one before.
        scope.launch(Dispatchers.IO) {
            // Normalized first so that bindAccount, the snapshot owner check and the session phone
            // all compare the same form.
            val normalizedPhone = PhoneNumberNormalizer.normalize(phone.trim())
            // Must run before the switch is read below, because a different account here turns the
            // shared copy off.
            bindAccount(context, normalizedPhone)
            cachedUserPhone = normalizedPhone
            cachedDeviceId = deviceId
            // Passes no database, so the shared WhoCallerDatabase instance is used. It does
            // nothing if initialize already attached one.
            attachLocalDatabase(context, null)
            // Render the last saved book before the cloud answers.
            loadCachedContacts(context, normalizedPhone)
            // Runs after the snapshot. The snapshot fills only numbers that are absent, but Room
            // rows overwrite unconditionally, so the local book wins on any shared number.
            loadLocalBook()
            // Only bring the server book down when it is on.
            if (sharedWorkspaceOn(context)) {
                // Not forced, so the throttle can skip it within 2 s of an earlier fetch. On
                // success or failure it publishes the book and bin states itself.
                fetchFromCloud(context)
            } else {
                // With the switch off, the book state is derived from whatever the snapshot and
                // Room put in the lists.
                publishBookArrived()
            }
            // Started whether or not the switch is on, so that turning it on later triggers a
            // forced fetch.
            watchSharedWorkspace(context)
            _isInitialized.value = true
        }
    }

    /**
     * Drops the in-memory book and the published lists, so the next account never inherits a
     * screenful of client names.
     */
    fun onUserLogout() {
        SafeLog.i(TAG, "onUserLogout: resetting CRM in-memory state")
        // Unshared edits leave memory here too. Any copy already written to the snapshot file
        // stays on disk, and loadCachedContacts only restores it for the same owner phone.
        contactsCache.clear()
        pendingCloudSync.clear()
        publishedLists = PublishedCrmLists(emptyList(), emptyList())
        _businessContacts.value = emptyList()
        _recycledContacts.value = emptyList()
        // cachedDeviceId and bookOwnerPhone keep their values across logout.
        cachedUserPhone = ""
        _isInitialized.value = false
        _isLoading.value = false
        // SignedOut also stops publishBinState from rewriting the bin state until a fetch or
        // publishBookArrived sets a new one.
        _bookState.value = CrmBookState.SignedOut
        _binState.value = CrmBookState.SignedOut
    }

    /** Startup hook: attaches the phone's own database. */
    suspend fun initialize(context: Context, db: Any? = null) {
        // db is untyped. attachLocalDatabase uses it only if it is a WhoCallerDatabase and
        // otherwise opens the shared instance.
        withContext(Dispatchers.IO) {
            attachLocalDatabase(context, db)
        }
    }

    /**
     * Always returns the active list as it stands after the call, whether cloud data arrived, the
     * fetch was skipped, or it failed.
     */
    suspend fun fetchFromCloud(
        context: Context,
        force: Boolean = false
    ): List<BusinessContactEntity> {
        // Gate the whole shared-workspace path: Off means no traffic, ever.
        if (!sharedWorkspaceOn(context)) return _businessContacts.value
        // Throttle example: last fetch at 10 000 ms and now 11 500 ms gives a gap of 1 500, below
        // 2 000, so the cached list returns with no request. force=true skips this check.
        if (!force && lastFetchAtMillis > 0L &&
            System.currentTimeMillis() - lastFetchAtMillis < MIN_REFETCH_INTERVAL_MS) {
            return _businessContacts.value
        }
        // Coalesce: parallel callers await the same in-flight fetch instead of spawning new work.
        val existing = fetchInFlight.get()
        // A finished deferred that has not been cleared yet is ignored, and a new fetch starts
        // instead.
        if (existing != null && existing.isActive) {
            return try {
                existing.await()
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled caller stays cancelled instead of receiving a list.
                throw e
            } catch (e: Exception) {
                SafeLog.w(TAG, "CRM refresh could not be read: ${e.javaClass.simpleName}")
                _businessContacts.value
            }
        }
        // Launched in the object's own scope, not the caller's, so the fetch keeps running for the
        // other waiters if this caller is cancelled.
        val deferred = scope.async(Dispatchers.IO) { fetchFromCloudNow(context) }
        fetchInFlight.set(deferred)
        try {
            return deferred.await()
        } finally {
            // Clears the slot only if it still holds this fetch, so it never wipes a newer one.
            fetchInFlight.compareAndSet(deferred, null)
        }
    }

    /**
     * The worker behind fetchFromCloud. It sets loading, requests the book, replaces the cache
     * through mergeSharedBook, and publishes the book state.
     */
    internal suspend fun fetchFromCloudNow(context: Context): List<BusinessContactEntity> =
        withContext(Dispatchers.IO) {
            _isLoading.value = true
            try {
                // Session phone first, then the stored profile phone. It may be empty if neither
                // is known.
                val userPhone = resolveAccountPhone(context)
                val payload = JSONObject().apply {
                    put("userPhone", userPhone)
                    put("deviceId", cachedDeviceId)
                }
                // executeHttp sends a POST because a payload is given, even though this call only
                // reads.
                val answer = executeHttp("$PRIMARY_URL?action=get_business_crm", payload.toString())
                // On a transport failure or a non-2xx code, both states become Failed.
                // lastFetchAtMillis stays unchanged, so the next call is not throttled.
                if (answer.failed || answer.code !in 200..299) {
                    publishBookUnavailable(readFailureMessage(answer))
                    return@withContext _businessContacts.value
                }
                val rows = try {
                    // A missing contacts array counts as an empty cloud book. A body that is not a
                    // JSON object drops into the catch below.
                    val array = JSONObject(answer.body).optJSONArray("contacts") ?: JSONArray()
                    val parsed = LinkedHashMap<String, BusinessContactEntity>()
                    for (i in 0 until array.length()) {
                        val entity = parseEntity(array.getJSONObject(i))
                        // Rows whose number normalizes to blank are dropped. If two rows share a
                        // normalized number, the later row's data wins.
                        val normalized = PhoneNumberNormalizer.normalize(entity.phone)
                        if (normalized.isBlank()) continue
                        parsed[normalized] = entity.copy(phone = normalized)
                    }
                    parsed
                } catch (e: Exception) {
                    // The answer itself succeeded here, so readFailureMessage classifies the body
                    // text. With a 2xx code this usually ends in the generic could-not-open
                    // message.
                    publishBookUnavailable(readFailureMessage(answer))
                    return@withContext _businessContacts.value
                }
                // The merge runs before the timestamp is stamped. It may itself send the rows the
                // cloud is missing.
                mergeSharedBook(context, rows)
                // Stamped only after a successful merge, so failed fetches never start the
                // throttle.
                lastFetchAtMillis = System.currentTimeMillis()
                publishBookArrived()
                // Saves the merged book and pending rows to the snapshot file in the background.
                scheduleCachePersist(context)
                _businessContacts.value
            } finally {
                _isLoading.value = false
            }
        }

    /**
     * A user-driven reload. It always forces the fetch, and it shows Loading first so the screens
     * can tell a reload apart from an empty book.
     */
    suspend fun refreshFromCloud(context: Context) {
        if (!sharedWorkspaceOn(context)) {
            // With the switch off, it re-reads the phone's own book instead, and no request is
            // made.
            loadLocalBook()
            publishBookArrived()
            return
        }
        _bookState.value = CrmBookState.Loading
        _binState.value = CrmBookState.Loading
        fetchFromCloud(context, true)
    }

    /**
     * Example: 3 active and 0 recycled rows give Ready(3) for the book and Empty for the bin.
     */
    internal fun publishBookArrived() {
        val activeCount = _businessContacts.value.size
        val recycledCount = _recycledContacts.value.size
        _bookState.value = if (activeCount > 0) CrmBookState.Ready(activeCount) else CrmBookState.Empty
        _binState.value = if (recycledCount > 0) CrmBookState.Ready(recycledCount) else CrmBookState.Empty
    }

    internal fun publishBookUnavailable(message: String) {
        _bookState.value = CrmBookState.Failed(message)
        _binState.value = CrmBookState.Failed(message)
    }

    /**
     * Turns an answer into user text. A null or transport-failed answer keeps the default
     * connection message.
     */
    internal fun readFailureMessage(answer: HttpAnswer?): String {
        var message = "We couldn't reach your work contact book just now. Please check your connection and try again."
        if (answer != null && !answer.failed) {
            // The detail is the JSON error field, else the message field, else the raw body when
            // the body is not JSON.
            val detail = runCatching {
                val json = JSONObject(answer.body)
                val error = json.optString("error")
                if (error.isBlank()) json.optString("message") else error
            }.getOrDefault(answer.body)
            // Checked before classifyFailure, because that function maps every 403 to
            // OTHER_ACCOUNT.
            if (answer.code == 403 && detail.lowercase(Locale.ROOT).contains("mobile number")) {
                return "Your account needs a mobile number before your work contact book can be opened."
            }
            // Example: code 401 with error "Session required" gives SIGN_IN_REQUIRED and the
            // expired-session text. REJECTED falls to the final generic branch.
            message = when (classifyFailure(detail, answer.code)) {
                CloudFailureKind.SIGN_IN_REQUIRED ->
                    "Your session has expired, so we couldn't open your work contact book. Please sign in again and try once more."
                CloudFailureKind.OTHER_ACCOUNT ->
                    "Your work contact book belongs to a different account. Please sign in with the account that owns it and try again."
                CloudFailureKind.OFFLINE -> message
                CloudFailureKind.UNAVAILABLE ->
                    "Your work contact book isn't available right now. Please try again in a few minutes."
                else -> "We couldn't open your work contact book just now. Please try again."
            }
        }
        return message
    }

    internal fun loadCachedContacts(context: Context, ownerPhone: String) {
        try {
            // With no owner to match, a snapshot is never applied. This keeps another account's
            // rows off screen.
            if (ownerPhone.isBlank()) {
                SafeLog.i(TAG, "No signed-in account for the CRM snapshot - leaving it alone")
                return
            }
            val file = File(LocalProfileBackupManager.getSecureBackupDir(context), CRM_CACHE_FILE_NAME)
            // A missing or zero-length file means nothing has been saved yet, and the method
            // returns quietly.
            if (!file.exists() || file.length() == 0L) return
            val raw = LocalProfileBackupManager.readBackupJsonString(context, file)
            if (raw.isBlank()) return
            val json = JSONObject(raw)
            val cachedOwner = json.optString("ownerPhone", "")
            // A snapshot with a blank or different owner is ignored but left on disk.
            if (cachedOwner.isBlank() || cachedOwner != ownerPhone) {
                SafeLog.i(TAG, "CRM cache belongs to a different account - ignoring it")
                return
            }
            val contacts = json.optJSONArray("contacts") ?: JSONArray()
            for (i in 0 until contacts.length()) {
                val entity = parseEntity(contacts.getJSONObject(i))
                val normalized = PhoneNumberNormalizer.normalize(entity.phone)
                if (normalized.isBlank()) continue
                // Does not overwrite numbers already in the cache, so rows loaded earlier in this
                // session keep priority over the snapshot.
                if (!contactsCache.containsKey(normalized)) {
                    contactsCache[normalized] = entity.copy(phone = normalized)
                }
            }
            val pending = json.optJSONArray("pendingCloudSync") ?: JSONArray()
            for (i in 0 until pending.length()) {
                val entity = parseEntity(pending.getJSONObject(i))
                val normalized = PhoneNumberNormalizer.normalize(entity.phone)
                if (normalized.isBlank()) continue
                // Pending rows are restored unconditionally, so a later merge keeps them over
                // cloud rows and resends them.
                pendingCloudSync[normalized] = entity.copy(phone = normalized)
            }
            // Publishes the restored rows right away, so the screens show the last book before the
            // network answers.
            refreshFlows()
            SafeLog.i(TAG, "CRM cache restored: ${contactsCache.size} contacts rendered before the cloud refresh")
        } catch (e: Exception) {
            SafeLog.w(TAG, "CRM cache load failed: ${e.message}")
        }
    }

    /**
     * Called after fetches and failed saves. Errors in the write are swallowed inside the job.
     */
    internal fun scheduleCachePersist(context: Context) {
        cachePersistJob?.cancel()
        cachePersistJob = scope.launch(Dispatchers.IO) {
            runCatching { persistCachedContacts(context) }
        }
    }

    internal fun persistCachedContacts(context: Context) {
        // Copies the values first, so the JSON is built from a fixed list while other threads keep
        // editing the cache.
        val contacts = contactsCache.getValues().toList()
        // If both the session phone and cachedUserPhone are blank, the file is written with an
        // empty owner, which loadCachedContacts then refuses.
        val ownerPhone = sessionAccountPhone().ifBlank { cachedUserPhone }
        val contactsArray = JSONArray()
        for (contact in contacts) {
            // Each row also carries userPhone and deviceId. parseEntity ignores both when the file
            // is read back.
            contactsArray.put(entityToJson(contact, ownerPhone, cachedDeviceId))
        }
        val pendingArray = JSONArray()
        for (contact in pendingCloudSync.values) {
            pendingArray.put(entityToJson(contact, ownerPhone, cachedDeviceId))
        }
        val json = JSONObject().apply {
            put("ownerPhone", ownerPhone)
            put("updatedAt", System.currentTimeMillis())
            put("contacts", contactsArray)
            put("pendingCloudSync", pendingArray)
        }
        val file = File(LocalProfileBackupManager.getSecureBackupDir(context), CRM_CACHE_FILE_NAME)
        LocalProfileBackupManager.writeSecureBackupJson(context, file, json.toString())
    }

    /**
     * Saves a contact on this phone at once and then shares it with the workspace; a newer
     * save of the same number cancels the one still in flight.
     */
    fun saveContact(
        context: Context,
        contact: BusinessContactEntity,
        previousPhone: String? = null,
        onComplete: ((Boolean) -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        val normalizedPhone = PhoneNumberNormalizer.normalize(contact.phone)

        // A blank number fails at once on the caller's thread: onComplete(false) first, then
        // onError. Nothing is cached or sent.
        if (normalizedPhone.isBlank()) {
            onComplete?.invoke(false)
            onError?.invoke("That contact is missing a number, so we couldn't save it. Please add a number and try again.")
            return
        }

        // The existing row under the new number is merged with the incoming one, and the result
        // always carries the normalized number.
        val existing = contactsCache[normalizedPhone]
        val normalized = BusinessContactMerge.merge(existing, contact).copy(phone = normalizedPhone)
        // When the number changed, the row under the old number and its variations leave the
        // cache, so the contact is not listed twice.
        if (!previousPhone.isNullOrBlank()) {
            val oldNormalized = PhoneNumberNormalizer.normalize(previousPhone)
            if (oldNormalized != normalizedPhone) {
                contactsCache.remove(oldNormalized)
                PhoneNumberNormalizer.getVariations(previousPhone).forEach { contactsCache.remove(it) }
            }
        }
        contactsCache[normalizedPhone] = normalized
        // A full rebuild, not publishContactChange, because the old key may have been removed as
        // well.
        refreshFlows()
        FastCacheManager.putBusinessContact(normalized)
        persistToLocalBook(normalized)

        if (!previousPhone.isNullOrBlank()) {
            val oldNormalized = PhoneNumberNormalizer.normalize(previousPhone)
            if (oldNormalized != normalizedPhone) {
                // The old Room row is removed separately, after the new row's write has been
                // queued.
                removeFromLocalBook(oldNormalized)
            }
        }

        // Cancels any earlier sharing job for this number. Each job carries its own merged row, so
        // the latest save's row is the one meant to reach the workspace.
        pendingWriteJobs.remove(normalizedPhone)?.cancel()
        val job = scope.launch(Dispatchers.IO) {
            // With the switch off, the save counts as complete, because the change is already on
            // the phone.
            if (!sharedWorkspaceOn(context)) {
                notifyCompletion(onComplete, true)
                return@launch
            }
            // On success, any older pending copy of this number is dropped.
            if (shareRows(context, listOf(normalized))) {
                clearPendingShare(normalizedPhone)
                notifyCompletion(onComplete, true)
            } else {
                // On refusal, the row is queued as pending and the snapshot is rewritten, so the
                // queue survives a restart. The caller then gets false.
                markPendingShare(normalized)
                scheduleCachePersist(context)
                reportFailure(context, CrmSyncFailure(null, saveFailureMessage(null)), onError)
                notifyCompletion(onComplete, false)
            }
        }
        // Registered before invokeOnCompletion. If the job has already finished, the completion
        // handler then runs at once and still finds this entry to remove.
        pendingWriteJobs[normalizedPhone] = job
        // remove(key, job) deletes only this job's entry, never a newer job registered under the
        // same number.
        job.invokeOnCompletion { pendingWriteJobs.remove(normalizedPhone, job) }
    }

    /**
     * Creates or updates a CRM record. With a context this is a full [saveContact]; without
     * one the change stays on this phone and is queued for the shared workspace.
     */
    fun insertOrUpdate(contact: BusinessContactEntity, context: Context? = null) {
        val normalizedPhone = PhoneNumberNormalizer.normalize(contact.phone)
        if (normalizedPhone.isBlank()) {
            SafeLog.w(TAG, "a contact without a number was not added to the shared workspace")
            return
        }
        val existing = contactsCache[normalizedPhone]
        val normalized = BusinessContactMerge.merge(existing, contact).copy(phone = normalizedPhone)
        // With a context, the raw contact goes to saveContact, which repeats the normalization and
        // merge and also handles sharing.
        if (context != null) {
            saveContact(context, contact)
            return
        }
        // Without a context, the row is cached, published and written to Room, but nothing is sent
        // now. The next successful fetch's merge shares the pending row.
        contactsCache[normalizedPhone] = normalized
        refreshFlows()
        FastCacheManager.putBusinessContact(normalized)
        persistToLocalBook(normalized)
        scope.launch(Dispatchers.IO) {
            markPendingShare(normalized)
        }
    }

    fun moveToRecycleBin(
        context: Context,
        phone: String,
        now: Long = System.currentTimeMillis(),
        onError: ((String) -> Unit)? = null
    ) {
        val normalized = PhoneNumberNormalizer.normalize(phone)
        // An unknown number yields null. The cache, lists and Room are left alone, and the
        // coroutine below returns without sending.
        val recycled = contactsCache[normalized]?.copy(isDeleted = true, deletedAt = now)
        // Optimistically move out of active + into Recycle Bin immediately.
        if (recycled != null) {
            contactsCache[normalized] = recycled
            // Moves just this row from the active list into the recycle list at its deletedAt
            // position, without re-sorting the book.
            publishContactChange(normalized)
            // The fast cache drops the row, because recycled contacts are no longer active.
            FastCacheManager.invalidateBusinessContact(normalized)
            persistToLocalBook(recycled)
        }
        scope.launch(Dispatchers.IO) {
            if (recycled == null || !sharedWorkspaceOn(context)) return@launch
            if (shareRows(context, listOf(recycled))) {
                clearPendingShare(normalized)
            } else {
                markPendingShare(recycled)
                reportFailure(context, CrmSyncFailure(null, recycleFailureMessage(null)), onError)
            }
        }
    }

    fun restoreFromRecycleBin(
        context: Context,
        phone: String,
        onError: ((String) -> Unit)? = null
    ) {
        val normalized = PhoneNumberNormalizer.normalize(phone)
        // deletedAt goes back to 0, so the row is not counted by any purge cutoff later on.
        val restored = contactsCache[normalized]?.copy(isDeleted = false, deletedAt = 0L)
        if (restored != null) {
            contactsCache[normalized] = restored
            publishContactChange(normalized)
            // Re-added to the fast cache, mirroring the removal done by moveToRecycleBin.
            FastCacheManager.putBusinessContact(restored)
            persistToLocalBook(restored)
        }
        scope.launch(Dispatchers.IO) {
            if (restored == null || !sharedWorkspaceOn(context)) return@launch
            if (shareRows(context, listOf(restored))) {
                clearPendingShare(normalized)
            } else {
                markPendingShare(restored)
                reportFailure(context, CrmSyncFailure(null, restoreFailureMessage(null)), onError)
            }
        }
    }

    /** Permanently removes a contact and its number variations on device + cloud. */
    fun deletePermanently(
        context: Context,
        phone: String,
        onError: ((String) -> Unit)? = null
    ) {
        val normalized = PhoneNumberNormalizer.normalize(phone)
        // The normalized form comes first, then every variation of the raw input. The same set is
        // removed from both the cache and Room.
        val variations = LinkedHashSet<String>().apply {
            add(normalized)
            addAll(PhoneNumberNormalizer.getVariations(phone))
        }
        variations.forEach { contactsCache.remove(it) }
        refreshFlows()
        FastCacheManager.invalidateBusinessContact(normalized)
        variations.forEach { removeFromLocalBook(it) }
        scope.launch(Dispatchers.IO) {
            // The pending copy is dropped before the switch check, so a later merge never resends
            // the deleted contact.
            clearPendingShare(normalized)
            if (!sharedWorkspaceOn(context)) return@launch
            val userPhone = resolveAccountPhone(context)
            val json = JSONObject().apply {
                put("userPhone", userPhone)
                put("deviceId", cachedDeviceId)
                put("phone", normalized)
            }
            val result = executeHttpPost("$PRIMARY_URL?action=delete_business_contact", json.toString())
            // A refused delete is reported with a message chosen by its failure kind. The row
            // stays absent on this phone.
            if (!result.accepted) {
                reportFailure(context, CrmSyncFailure(result.kind, deleteFailureMessage(result.kind)), onError)
            }
        }
    }

    /**
     * Purges recycled contacts that were deleted strictly before [olderThan] and returns how
     * many left the in-memory book.
     */
    fun purgeExpiredRecycledItems(
        context: Context,
        olderThan: Long,
        onError: ((String) -> Unit)? = null
    ): Int {
        // Strictly before the cutoff. Example: with olderThan 1 000 000, a row deleted at 999 999
        // is purged and one deleted at 1 000 000 is kept. Active rows are never touched.
        val expired = contactsCache.getValues().filter { it.isDeleted && it.deletedAt < olderThan }
        expired.forEach { contactsCache.remove(it.phone); clearPendingShare(it.phone) }
        refreshFlows()
        // Room is purged with the same cutoff, in the background.
        purgeLocalBook(olderThan)
        scope.launch(Dispatchers.IO) {
            if (!sharedWorkspaceOn(context)) return@launch
            val userPhone = resolveAccountPhone(context)
            val json = JSONObject().apply {
                put("userPhone", userPhone)
                put("deviceId", cachedDeviceId)
                put("olderThanTimestamp", olderThan)
            }
            val result = executeHttpPost("$PRIMARY_URL?action=purge_expired_trash", json.toString())
            if (!result.accepted) {
                reportFailure(context, CrmSyncFailure(result.kind, purgeFailureMessage(result.kind)), onError)
            }
        }
        // The count comes back at once, before the cloud answers. It counts only rows that left
        // the in-memory book.
        return expired.size
    }

    fun replaceBusinessContact(
        context: Context,
        oldVariants: Collection<String>,
        contact: BusinessContactEntity,
        onError: ((String) -> Unit)? = null
    ) {
        // Rows taken out under the old numbers, kept so their details survive the move.
        val displaced = LinkedHashMap<String, BusinessContactEntity>()
        // Each old variant is removed in both its normalized and its raw form, and the removed
        // rows are kept by the key they were found under.
        for (variant in oldVariants) {
            val normalizedVariant = PhoneNumberNormalizer.normalize(variant)
            contactsCache.remove(normalizedVariant)?.let { displaced[normalizedVariant] = it }
            contactsCache.remove(variant)?.let { displaced[variant] = it }
        }
        val normalizedPhone = PhoneNumberNormalizer.normalize(contact.phone)
        // The row already under the new number wins. If there is none, a displaced row under that
        // same number supplies the details, so moving a contact onto one of its own old numbers
        // keeps them.
        val existing = contactsCache[normalizedPhone] ?: displaced[normalizedPhone]
        val merged = BusinessContactMerge.merge(existing, contact).copy(phone = normalizedPhone)
        contactsCache[normalizedPhone] = merged
        refreshFlows()
        FastCacheManager.putBusinessContact(merged)
        // In Room, the old rows are deleted and the merged row is upserted in one background job.
        replaceInLocalBook(oldVariants, merged)
        scope.launch(Dispatchers.IO) {
            if (!sharedWorkspaceOn(context)) return@launch
            if (shareRows(context, listOf(merged))) {
                clearPendingShare(normalizedPhone)
            } else {
                markPendingShare(merged)
                reportFailure(context, CrmSyncFailure(null, saveFailureMessage(null)), onError)
            }
        }
    }

    /**
     * Returns the job so callers can wait for it. The upload itself, the whole enquiry, is
     * [uploadEnquiryToCloud] (CloudBusinessCrmManagerSyncEnquiryToCloud.kt).
     */
    fun syncEnquiryToCloud(context: Context, enquiry: EnquiryEntity, onError: ((String) -> Unit)? = null): Job =
        scope.launch(Dispatchers.IO) { uploadEnquiryToCloud(context, enquiry, onError) }

    fun syncOrgBusinessTagToCloud(context: Context, tag: String, colorHex: String = "#10B981") {
        val trimmed = tag.trim()
        // A blank tag is ignored without any request.
        if (trimmed.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            if (!sharedWorkspaceOn(context)) return@launch
            val userPhone = resolveAccountPhone(context)
            val json = JSONObject().apply {
                put("userPhone", userPhone)
                put("deviceId", cachedDeviceId)
                put("tag", trimmed)
                put("colorHex", colorHex)
            }
            // The post's result is not examined, so no failure is reported for this call.
            executeHttpPost("$PRIMARY_URL?action=sync_org_business_tag", json.toString())
        }
    }

    fun updateTags(context: Context, phone: String, tags: String, onError: ((String) -> Unit)? = null) {
        val normalized = PhoneNumberNormalizer.normalize(phone)
        // An unknown number leaves everything unchanged and sends nothing.
        val updated = contactsCache[normalized]?.copy(tags = tags)
        if (updated != null) {
            contactsCache[normalized] = updated
            publishContactChange(normalized)
            persistToLocalBook(updated)
        }
        scope.launch(Dispatchers.IO) {
            if (updated == null || !sharedWorkspaceOn(context)) return@launch
            if (shareRows(context, listOf(updated))) {
                clearPendingShare(normalized)
            } else {
                markPendingShare(updated)
                reportFailure(context, CrmSyncFailure(null, updateFailureMessage(null)), onError)
            }
        }
    }

    fun updateLeadStatus(
        context: Context,
        phone: String,
        isLead: Boolean,
        status: String,
        onError: ((String) -> Unit)? = null
    ) {
        val normalized = PhoneNumberNormalizer.normalize(phone)
        val existing = contactsCache[normalized]
        // A number with no row is checked as a move from the empty stage.
        val current = existing?.leadStatus ?: ""
        // A refused move reports the stage message on the IO scope and leaves the cache and the
        // cloud untouched.
        if (!LeadStatusConstants.isValidTransition(current, status)) {
            SafeLog.w(TAG, "a stage change was not allowed")
            scope.launch(Dispatchers.IO) {
                reportFailure(
                    context,
                    CrmSyncFailure(CloudFailureKind.REJECTED, stageChangeNotAllowedMessage),
                    onError
                )
            }
            return
        }
        // The transition check passes, but a number with no row still changes nothing and sends
        // nothing.
        val updated = existing?.copy(isLead = isLead, leadStatus = status)
        if (updated != null) {
            contactsCache[normalized] = updated
            publishContactChange(normalized)
            persistToLocalBook(updated)
        }
        scope.launch(Dispatchers.IO) {
            if (updated == null || !sharedWorkspaceOn(context)) return@launch
            if (shareRows(context, listOf(updated))) {
                clearPendingShare(normalized)
            } else {
                markPendingShare(updated)
                reportFailure(context, CrmSyncFailure(null, updateFailureMessage(null)), onError)
            }
        }
    }

    fun updateLastContacted(context: Context, phone: String, timestamp: Long, onError: ((String) -> Unit)? = null) {
        val normalized = PhoneNumberNormalizer.normalize(phone)
        // A changed timestamp moves the row within the active list, because activeOrder sorts
        // newest first.
        val updated = contactsCache[normalized]?.copy(lastContactedTimestamp = timestamp)
        if (updated != null) {
            contactsCache[normalized] = updated
            publishContactChange(normalized)
            persistToLocalBook(updated)
        }
        scope.launch(Dispatchers.IO) {
            if (updated == null || !sharedWorkspaceOn(context)) return@launch
            if (shareRows(context, listOf(updated))) {
                clearPendingShare(normalized)
            } else {
                markPendingShare(updated)
                reportFailure(context, CrmSyncFailure(null, updateFailureMessage(null)), onError)
            }
        }
    }

    /**
     * Tries the normalized form first, then each variation in the order getVariations gives, and
     * returns the first hit.
     */
    fun getContactByPhone(phone: String): BusinessContactEntity? {
        val normalized = PhoneNumberNormalizer.normalize(phone)
        contactsCache[normalized]?.let { return it }
        for (variant in PhoneNumberNormalizer.getVariations(phone)) {
            contactsCache[variant]?.let { return it }
        }
        return null
    }

    fun getAllBusinessContactsList(): List<BusinessContactEntity> {
        return _businessContacts.value
    }

    /** Rebuilds both published lists from the whole in-memory book. */
    @Synchronized
    internal fun refreshFlows() {
        // A full rebuild that sorts both lists. It is used whenever several keys may have changed
        // at once.
        val all = contactsCache.getValues().toList()
        val active = all.filter { !it.isDeleted }.sortedWith(activeOrder)
        val recycled = all.filter { it.isDeleted }.sortedWith(recycledOrder)
        publishedLists = PublishedCrmLists(active, recycled)
        _businessContacts.value = active
        _recycledContacts.value = recycled
        FastCacheManager.updateBusinessContacts(active)
        // Moves the bin state only when it is already Ready or Empty.
        publishBinState(recycled.size)
    }

    /** Moves one contact within the published lists without re-sorting the whole book. */
    @Synchronized
    private fun publishContactChange(phone: String) {
        // A missing row drops out of both lists. Otherwise the takeIf calls put it into exactly
        // one list, chosen by isDeleted.
        val contact = contactsCache[phone]
        val lists = publishedLists
        val active = placeInOrder(lists.active, phone, contact?.takeIf { !it.isDeleted }, activeOrder)
        val recycled = placeInOrder(lists.recycled, phone, contact?.takeIf { it.isDeleted }, recycledOrder)
        publishedLists = PublishedCrmLists(active, recycled)
        _businessContacts.value = active
        _recycledContacts.value = recycled
        FastCacheManager.updateBusinessContacts(active)
        publishBinState(recycled.size)
    }

    private fun placeInOrder(
        current: List<BusinessContactEntity>,
        phone: String,
        updated: BusinessContactEntity?,
        order: Comparator<BusinessContactEntity>
    ): List<BusinessContactEntity> {
        // Copies the list, skips the old copy of the row, and inserts the new copy before the
        // first row that does not sort ahead of it. Example with activeOrder timestamps [900, 500,
        // 100] and an updated row at 600: it lands after 900, giving [900, 600, 500, 100]. This
        // requires current to be sorted already.
        val result = ArrayList<BusinessContactEntity>(current.size + 1)
        var placed = false
        for (entity in current) {
            if (entity.phone == phone) continue
            if (!placed && updated != null && order.compare(updated, entity) <= 0) {
                result.add(updated)
                placed = true
            }
            result.add(entity)
        }
        if (!placed && updated != null) {
            result.add(updated)
        }
        return result
    }

    private fun publishBinState(recycledCount: Int) {
        val current = _binState.value
        // A local edit never replaces Loading, Failed or SignedOut. Only fetch and publish paths
        // leave those states.
        if (current !is CrmBookState.Loading && current !is CrmBookState.Failed && current !is CrmBookState.SignedOut) {
            _binState.value = if (recycledCount > 0) CrmBookState.Ready(recycledCount) else CrmBookState.Empty
        }
    }

    internal fun attachLocalDatabase(context: Context, db: Any?) {
        // Attaches once. Later calls keep the first DAO even if they pass another database.
        if (localCrmDao != null) return
        val database = db as? WhoCallerDatabase
            ?: runCatching { WhoCallerDatabase.getDatabase(context) }.getOrNull()
        localCrmDao = database?.businessCrmDao()
    }

    /** Opens the phone's own copy of the book into the in-memory read-model. */
    internal suspend fun loadLocalBook() {
        val dao = localCrmDao ?: return
        val rows = try {
            // Active rows plus the first emission of the recycled-rows flow, so both halves land
            // in the cache together.
            dao.getAllBusinessContactsRawList() + dao.getRecycledBusinessContacts().first()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone's own book could not be read: ${e.javaClass.simpleName}")
            return
        }
        var opened = 0
        for (row in rows) {
            val normalized = PhoneNumberNormalizer.normalize(row.phone)
            if (normalized.isBlank()) continue
            // Overwrites any snapshot row under the same number, so Room is authoritative at
            // login.
            contactsCache[normalized] = row.copy(phone = normalized)
            opened++
        }
        // No publish when nothing valid was read, which keeps the snapshot's lists as they were.
        if (opened > 0) {
            refreshFlows()
            SafeLog.i(TAG, "The phone's own book was opened: $opened contacts")
        }
    }

    /** Mirrors a saved contact into the phone's own book, off the caller's thread. */
    private fun persistToLocalBook(contact: BusinessContactEntity) {
        val dao = localCrmDao ?: return
        scope.launch(Dispatchers.IO) {
            // An insert that returns -1 or throws is treated as an existing row, and the row is
            // updated instead. Errors in either step are swallowed.
            val rowId = runCatching { dao.insertOrUpdate(contact) }.getOrDefault(-1L)
            if (rowId == -1L) runCatching { dao.update(contact) }
        }
    }

    private fun removeFromLocalBook(phone: String) {
        val dao = localCrmDao ?: return
        scope.launch(Dispatchers.IO) { runCatching { dao.deleteByPhone(phone) } }
    }

    private fun purgeLocalBook(olderThan: Long) {
        val dao = localCrmDao ?: return
        scope.launch(Dispatchers.IO) {
            runCatching { dao.purgeExpiredRecycledItems(olderThan) }
        }
    }

    private fun replaceInLocalBook(oldVariants: Collection<String>, contact: BusinessContactEntity) {
        val dao = localCrmDao ?: return
        scope.launch(Dispatchers.IO) {
            val normalizedNew = PhoneNumberNormalizer.normalize(contact.phone)
            // Collects each old variant in both raw and normalized form. These rows are deleted
            // before the merged row is written.
            val normalizedOldVariants = oldVariants
                .flatMap { variant ->
                    listOf(variant, PhoneNumberNormalizer.normalize(variant))
                }
                .filter { it.isNotBlank() }
                .filter { it != normalizedNew || it != contact.phone }
                .distinct()

            normalizedOldVariants.forEach { old ->
                runCatching { dao.deleteByPhone(old) }
            }

            // Same insert-then-update upsert as persistToLocalBook, run after the deletes.
            val rowId = runCatching { dao.insertOrUpdate(contact) }.getOrDefault(-1L)
            if (rowId == -1L) runCatching { dao.update(contact) }
        }
    }

    /** Takes a restored local book into the in-memory read-model. */
    fun onLocalBookRestored(context: Context, contacts: List<BusinessContactEntity>) {
        // An empty list changes nothing.
        if (contacts.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            // Rows are keyed by the phone as given, not normalized. Each row overwrites any cached
            // row with the same key.
            contacts.forEach { contactsCache[it.phone] = it }
            refreshFlows()
        }
    }

    /** Whether the device is allowed to reach the shared CRM workspace at all. */
    internal fun sharedWorkspaceOn(context: Context): Boolean =
        CrmSharedWorkspaceSync.isEnabled(context)

    fun startSharedWorkspaceMeter(context: Context) {
        // The meter starts only while the switch is on. Stopping below happens unconditionally.
        if (!sharedWorkspaceOn(context)) return
        FeatureUsageTracker.startLocalMeter(context, "CLOUD_CRM_SYNC")
    }

    fun stopSharedWorkspaceMeter(context: Context) {
        FeatureUsageTracker.stopLocalMeter(context, "CLOUD_CRM_SYNC")
    }

    /** Follows the shared-workspace switch and brings the book down when it is turned on. */
    internal fun watchSharedWorkspace(context: Context) {
        val current = sharedWorkspaceWatch
        // Only one poller runs at a time, and a later call while it is active does nothing.
        if (current != null && current.isActive) return
        // The application context, so the long-lived loop holds no Activity.
        val appContext = context.applicationContext
        sharedWorkspaceWatch = scope.launch(Dispatchers.IO) {
            var wasOn = sharedWorkspaceOn(appContext)
            while (isActive) {
                delay(MIN_REFETCH_INTERVAL_MS)
                val on = sharedWorkspaceOn(appContext)
                // Acts only on edges. Off to on starts the meter and forces a fetch; on to off
                // stops the meter. The state is checked every 2 s.
                if (on && !wasOn) {
                    startSharedWorkspaceMeter(appContext)
                    fetchFromCloud(appContext, true)
                } else if (!on && wasOn) {
                    stopSharedWorkspaceMeter(appContext)
                }
                wasOn = on
            }
        }
    }

    /** Turns the shared copy off when a different account signs in on this phone. */
    internal fun bindAccount(context: Context, accountPhone: String) {
        // Example: owner A is bound and B signs in, so the switch is turned off and B becomes the
        // owner. A blank account changes nothing.
        val owner = bookOwnerPhone
        if (owner.isNotBlank() && accountPhone.isNotBlank() && owner != accountPhone) {
            SafeLog.i(TAG, "A different account is signing in, so the shared copy is turned off")
            CrmSharedWorkspaceSync.setEnabled(context, false)
        }
        if (accountPhone.isNotBlank()) {
            bookOwnerPhone = accountPhone
        }
    }

    internal fun markPendingShare(contact: BusinessContactEntity?) {
        if (contact == null) return
        // Keyed by the row's phone, so a newer pending copy of the same number replaces the older
        // one.
        pendingCloudSync[contact.phone] = contact
    }

    internal fun clearPendingShare(phone: String) {
        pendingCloudSync.remove(phone)
    }

    /**
     * Takes the workspace's rows into the book, keeping local edits that have not been shared
     * yet, then shares everything the workspace is missing.
     */
    internal suspend fun mergeSharedBook(context: Context, sharedRows: Map<String, BusinessContactEntity>) {
        for ((phone, incoming) in sharedRows) {
            val local = contactsCache[phone]
            // A local row that is still pending beats the cloud row, so unshared edits survive a
            // fetch. Otherwise the cloud row replaces the local one.
            val kept = if (local != null && pendingCloudSync.containsKey(phone)) local else incoming
            contactsCache[phone] = kept
            // Room is written only for rows that actually changed, compared by value.
            if (local != kept) {
                persistToLocalBook(kept)
            }
        }
        refreshFlows()
        // Everything to send: all pending rows, plus every cached row the cloud did not return,
        // recycled rows included.
        val unshared = LinkedHashMap<String, BusinessContactEntity>()
        for (contact in pendingCloudSync.values) {
            unshared[contact.phone] = contact
        }
        for (contact in contactsCache.getValues()) {
            if (!sharedRows.containsKey(contact.phone)) {
                unshared[contact.phone] = contact
            }
        }
        if (unshared.isEmpty()) return
        // The pending entries are cleared only if every batch was taken. After a partial failure,
        // all of them stay queued for the next merge.
        if (shareRows(context, unshared.values.toList())) {
            for (phone in unshared.keys) {
                clearPendingShare(phone)
            }
        }
    }

    /** Sends rows to the workspace in batches; true only when every batch was taken. */
    internal suspend fun shareRows(context: Context, rows: List<BusinessContactEntity>): Boolean {
        // Sends every batch even after one fails. It returns false if any batch was refused.
        if (rows.isEmpty()) return true
        val userPhone = resolveAccountPhone(context)
        var allTaken = true
        var start = 0
        while (start < rows.size) {
            val end = minOf(start + CRM_SHARE_BATCH_SIZE, rows.size)
            val batch = rows.subList(start, end)
            val json = JSONObject().apply {
                put("userPhone", userPhone)
                put("deviceId", cachedDeviceId)
                val array = JSONArray()
                for (contact in batch) {
                    array.put(entityToJson(contact, userPhone, cachedDeviceId))
                }
                put("contacts", array)
            }
            if (!executeHttpPost("$PRIMARY_URL?action=batch_sync_business_crm", json.toString()).accepted) {
                SafeLog.w(TAG, "The shared workspace did not take a group of contacts")
                allTaken = false
            }
            start = end
        }
        return allTaken
    }

    internal suspend fun notifyCompletion(onComplete: ((Boolean) -> Unit)?, success: Boolean) {
        if (onComplete == null) return
        // The callback always runs on the main thread.
        withContext(Dispatchers.Main) { onComplete(success) }
    }

    internal suspend fun reportFailure(context: Context, failure: CrmSyncFailure, onError: ((String) -> Unit)?) {
        // Recorded first, so screens watching pendingFailure see it whether or not a message is
        // shown.
        _pendingFailure.value = failure
        if (onError != null) {
            withContext(Dispatchers.Main) { onError(failure.message) }
            return
        }
        // Without a caller to tell, show at most one notice per cooldown window.
        val now = System.currentTimeMillis()
        // Cooldown example: a toast at 10 000 ms. A failure at 15 000 is 5 000 < 8 000 later and
        // is suppressed; one at 18 000 is shown.
        if (now - lastAutomaticNoticeAtMillis < AUTOMATIC_NOTICE_COOLDOWN_MS) return
        lastAutomaticNoticeAtMillis = now
        withContext(Dispatchers.Main) {
            Toast.makeText(context, failure.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Example: a null kind and "that change is kept on this phone only" give "We couldn't complete
     * that change in your shared workspace, so that change is kept on this phone only." followed
     * by the reassurance sentence.
     */
    private fun notSharedMessage(kind: CloudFailureKind?, state: String): String {
        val reason = when (kind) {
            CloudFailureKind.SIGN_IN_REQUIRED -> "Your session has expired"
            CloudFailureKind.OTHER_ACCOUNT -> "That change belongs to a different account"
            CloudFailureKind.OFFLINE -> "We couldn't reach your shared workspace just now"
            CloudFailureKind.UNAVAILABLE -> "Your shared workspace isn't available right now"
            else -> "We couldn't complete that change in your shared workspace"
        }
        return "$reason, so $state. It is safe on this phone and will reach your workspace when the connection is back."
    }

    internal fun saveFailureMessage(kind: CloudFailureKind?): String =
        notSharedMessage(kind, "that change is saved on this phone only")

    internal fun enquiryFailureMessage(kind: CloudFailureKind?): String =
        notSharedMessage(kind, "that enquiry is saved on this phone only")

    internal fun updateFailureMessage(kind: CloudFailureKind?): String =
        notSharedMessage(kind, "that change is kept on this phone only")

    internal fun recycleFailureMessage(kind: CloudFailureKind?): String =
        notSharedMessage(kind, "that contact is in your Recycle Bin on this phone only")

    internal fun restoreFailureMessage(kind: CloudFailureKind?): String =
        notSharedMessage(kind, "that contact is back in your book on this phone only")

    internal fun deleteFailureMessage(kind: CloudFailureKind?): String =
        notSharedMessage(kind, "that contact is gone from this phone only")

    internal fun purgeFailureMessage(kind: CloudFailureKind?): String =
        notSharedMessage(kind, "the Recycle Bin is tidied on this phone only")

    /**
     * Turns one row into the upload form. The lead status is normalized on the way out, just as
     * parseEntity does on the way in.
     */
    internal fun entityToJson(e: BusinessContactEntity, userPhone: String, deviceId: String): JSONObject {
        return JSONObject().apply {
            put("phone", e.phone)
            put("userPhone", userPhone)
            put("deviceId", deviceId)
            put("name", e.name)
            put("company", e.company)
            put("role", e.role)
            put("email", e.email)
            put("isLead", e.isLead)
            put("isBusinessContact", e.isBusinessContact)
            put("leadStatus", LeadStatusConstants.normalizeLeadStatus(e.leadStatus, e.isLead))
            put("leadValue", e.leadValue)
            put("tags", e.tags)
            put("notes", e.notes)
            put("whatsappInboxCode", e.whatsappInboxCode)
            put("lastContactedTimestamp", e.lastContactedTimestamp)
            put("createdAt", e.createdAt)
            put("dealTitle", e.dealTitle)
            put("quotationNumber", e.quotationNumber)
            put("quotationAmount", e.quotationAmount)
            put("quotationNotes", e.quotationNotes)
            put("quotationSentTimestamp", e.quotationSentTimestamp)
            put("closedDealAmount", e.closedDealAmount)
            put("advancePaidAmount", e.advancePaidAmount)
            put("dealClosedTimestamp", e.dealClosedTimestamp)
            put("projectScope", e.projectScope)
            put("deliveryDeadline", e.deliveryDeadline)
            put("deliveryDocketNo", e.deliveryDocketNo)
            put("deliveryNotes", e.deliveryNotes)
            put("deliveredTimestamp", e.deliveredTimestamp)
            put("deliveryStatus", e.deliveryStatus)
            put("isAmcClient", e.isAmcClient)
            put("amcStartDate", e.amcStartDate)
            put("amcRenewalDate", e.amcRenewalDate)
            put("amcAnnualFee", e.amcAnnualFee)
            put("amcServiceTerms", e.amcServiceTerms)
            put("amcStatus", e.amcStatus)
            put("amcNotes", e.amcNotes)
            put("isDeleted", e.isDeleted)
            put("deletedAt", e.deletedAt)
            put("crmUniqueId", e.crmUniqueId)
        }
    }

    /**
     * Missing fields take defaults. Contacted and created times default to now, isBusinessContact
     * to true, amcStatus to "ACTIVE", and the lead status is normalized using isLead.
     */
    internal fun parseEntity(j: JSONObject): BusinessContactEntity {
        val isLead = j.optBoolean("isLead", false)
        return BusinessContactEntity(
            phone = j.optString("phone", ""),
            name = j.optString("name", ""),
            company = j.optString("company", ""),
            role = j.optString("role", ""),
            email = j.optString("email", ""),
            isLead = isLead,
            isBusinessContact = j.optBoolean("isBusinessContact", true),
            leadStatus = LeadStatusConstants.normalizeLeadStatus(j.optString("leadStatus", ""), isLead),
            leadValue = j.optDouble("leadValue", 0.0),
            tags = j.optString("tags", ""),
            notes = j.optString("notes", ""),
            whatsappInboxCode = j.optString("whatsappInboxCode", ""),
            lastContactedTimestamp = j.optLong("lastContactedTimestamp", System.currentTimeMillis()),
            createdAt = j.optLong("createdAt", System.currentTimeMillis()),
            dealTitle = j.optString("dealTitle", ""),
            quotationNumber = j.optString("quotationNumber", ""),
            quotationAmount = j.optDouble("quotationAmount", 0.0),
            quotationNotes = j.optString("quotationNotes", ""),
            quotationSentTimestamp = j.optLong("quotationSentTimestamp", 0L),
            closedDealAmount = j.optDouble("closedDealAmount", 0.0),
            advancePaidAmount = j.optDouble("advancePaidAmount", 0.0),
            dealClosedTimestamp = j.optLong("dealClosedTimestamp", 0L),
            projectScope = j.optString("projectScope", ""),
            deliveryDeadline = j.optString("deliveryDeadline", ""),
            deliveryDocketNo = j.optString("deliveryDocketNo", ""),
            deliveryNotes = j.optString("deliveryNotes", ""),
            deliveredTimestamp = j.optLong("deliveredTimestamp", 0L),
            deliveryStatus = j.optString("deliveryStatus", ""),
            isAmcClient = j.optBoolean("isAmcClient", false),
            amcStartDate = j.optString("amcStartDate", ""),
            amcRenewalDate = j.optString("amcRenewalDate", ""),
            amcAnnualFee = j.optDouble("amcAnnualFee", 0.0),
            amcServiceTerms = j.optString("amcServiceTerms", ""),
            amcStatus = j.optString("amcStatus", "ACTIVE"),
            amcNotes = j.optString("amcNotes", ""),
            isDeleted = j.optBoolean("isDeleted", false),
            deletedAt = j.optLong("deletedAt", 0L),
            crmUniqueId = j.optString("crmUniqueId", "")
        )
    }

    /** The signed-in session token, or "" for placeholder and too-short tokens. */
    private fun currentSessionToken(): String {
        val token = SessionAuthManager.currentUser.value?.authToken.orEmpty().trim()
        // The length must exceed 20: a 20-character token is dropped, while a 21-character one is
        // used.
        if (token.isNotBlank() && !token.startsWith("google_auth_") && token.length > 20) {
            return token
        }
        return ""
    }

    internal fun sessionAccountPhone(): String {
        // A blank or missing session phone normalizes the empty string.
        val phone = SessionAuthManager.currentUser.value?.phoneNumber?.takeIf { it.isNotBlank() }
        return PhoneNumberNormalizer.normalize(phone ?: "")
    }

    /**
     * Used for every request's userPhone. It may return an empty value when neither the session
     * nor the stored profile has a number.
     */
    internal suspend fun resolveAccountPhone(context: Context): String {
        val sessionPhone = sessionAccountPhone()
        if (sessionPhone.isNotBlank()) return sessionPhone
        val stored = runCatching {
            UserPreferencesRepository(context).userProfilePhone.firstOrNull()
        }.getOrNull()
        return PhoneNumberNormalizer.normalize(stored ?: "")
    }

    /** GET when [jsonPayload] is null, POST otherwise; transport errors come back as a failed answer. */
    internal fun executeHttp(urlStr: String, jsonPayload: String?): HttpAnswer {
        return try {
            val builder = Request.Builder().url(urlStr).header("Accept", "application/json")
            val token = currentSessionToken()
            if (token.isNotBlank()) {
                // The same token goes out in two headers. With no usable token, the request is
                // sent without either.
                builder.header("Authorization", "Bearer $token")
                builder.header("X-App-Token", token)
            }
            if (jsonPayload == null) {
                builder.get()
            } else {
                builder.post(jsonPayload.toRequestBody(jsonMediaType))
            }
            // use closes the response after the body has been read fully into a string.
            httpClient.newCall(builder.build()).execute().use { response ->
                HttpAnswer(response.code, response.body?.string() ?: "", false)
            }
        } catch (e: Exception) {
            // Any exception, timeouts included, becomes code -1 with failed set, so callers never
            // see a thrown transport error.
            SafeLog.w(TAG, "a request could not be completed: ${e.javaClass.simpleName}")
            HttpAnswer(-1, "", true)
        }
    }

    /**
     * A transport failure is OFFLINE. A 2xx body that is not JSON is UNAVAILABLE. A 2xx body
     * without a success key, or with success true, is accepted. success false is classified from
     * its error field, and a non-2xx code from the raw body.
     */
    internal fun executeHttpPost(urlStr: String, jsonPayload: String): CloudCallResult {
        val answer = executeHttp(urlStr, jsonPayload)
        if (answer.failed) {
            return CloudCallResult(false, CloudFailureKind.OFFLINE)
        }
        if (answer.code in 200..299) {
            val json = runCatching { JSONObject(answer.body) }.getOrNull()
                ?: return CloudCallResult(false, CloudFailureKind.UNAVAILABLE)
            if (!json.has("success")) return CloudCallResult(true, null)
            if (json.optBoolean("success")) return CloudCallResult(true, null)
            return CloudCallResult(false, classifyFailure(json.optString("error"), answer.code))
        }
        return CloudCallResult(false, classifyFailure(answer.body, answer.code))
    }

    /**
     * The order matters. 401 or sign-in text wins first, then 403, then any code of 500 or above,
     * then server-busy phrases. Example: code 400 with "please retry" gives UNAVAILABLE, while 400
     * with any other text gives REJECTED.
     */
    private fun classifyFailure(errorText: String, code: Int): CloudFailureKind {
        val text = errorText.lowercase(Locale.ROOT)
        if (code == 401 || text.contains("session required") || text.contains("not authenticated")) {
            return CloudFailureKind.SIGN_IN_REQUIRED
        }
        if (code == 403 || text.contains("your own account")) {
            return CloudFailureKind.OTHER_ACCOUNT
        }
        if (code == 503 || code >= 500 ||
            text.contains("being moved") ||
            text.contains("not available") ||
            text.contains("unavailable") ||
            text.contains("please retry")
        ) {
            return CloudFailureKind.UNAVAILABLE
        }
        return CloudFailureKind.REJECTED
    }

    /**
     * failed is true only for transport errors, which always carry code -1 and an empty body.
     */
    internal class HttpAnswer(val code: Int, val body: String, val failed: Boolean)

    /**
     * Replaced as one object, so a reader of publishedLists always gets active and recycled lists
     * from the same publish.
     */
    internal class PublishedCrmLists(
        val active: List<BusinessContactEntity>,
        val recycled: List<BusinessContactEntity>
    )
}
