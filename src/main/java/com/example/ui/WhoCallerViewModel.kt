/*
 * The main screen's view model: the state that the tab screens read (call history, contacts,
 * favourites, blocked numbers, search and dialer matches, messages, family places) and the actions
 * they call. Its pieces live beside it in com.example.ui (emitContacts, emitFilteredCallLogs,
 * emitComments, syncContactsOnlyInternal, the flow operators and the work objects); the pieces
 * that were private to their own files stand at the bottom of this file so the class can reach
 * them.
 */
package com.example.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.WhoCallerApplication
import com.example.data.api.ParentalSyncService
import com.example.data.api.deleteFamilyZone
import com.example.data.api.getFamilyZoneEvents
import com.example.data.api.getFamilyZones
import com.example.data.dao.CallLogWindow
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.data.model.ParentalSession
import com.example.data.model.PhoneCommentEntity
import com.example.data.model.SmsEntity
import com.example.data.repository.ParentalPreferencesRepository
import com.example.data.repository.SmsRepository
import com.example.data.repository.UserPreferencesRepository
import com.example.data.repository.WhoCallerRepository
import com.example.data.repository.verifyPinWithTimeout
import com.example.ui.coordinators.ContactsCoordinator
import com.example.ui.screens.GroupedCallLog
import com.example.util.CallLogLoadingPlan
import com.example.util.ContactsDisclosureConsent
import com.example.util.FamilyZoneWatcher
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import com.example.util.SimManagerHelper
import com.example.util.SmartSearchHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Digits and a leading plus only; the same spelling of a number that the DAOs match on. */
internal val CLEAN_PHONE_REGEX = Regex("[^\\d+]")

/**
 * The state and actions behind the main screen's tabs. MainActivity creates it through
 * `viewModels()` and turns its flows into the arguments of each tab's screen.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class WhoCallerViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /** Everything that is not a digit or a plus sign. */
        val CLEAN_DIGITS_PLUS_REGEX = Regex("[^\\d+]")

        /** A "name" made only of digits, dialling symbols and spaces is a number, not a name. */
        val INVALID_NAME_REGEX = Regex("^[\\d\\s+\\-().*#/]+$")
    }

    /** One row of the phone's own call log, as [readCallLogPage] reads it. */
    data class DeviceCallRow(
        val number: String?,
        val cachedName: String?,
        val type: Int,
        val date: Long,
        val duration: Int,
        val phoneAccountId: String?,
        val subscriptionId: String?,
        val simId: String?,
    )

    /** The newest window of call history that every ALL-filter reader shares. */
    class SharedCallLogWindow(val logs: List<CallLogEntity>)

    internal val database = WhoCallerApplication.database(application)
    val repository = WhoCallerRepository(
        database.callerDao(),
        database.callLogDao(),
        database.spamReportDao(),
        database.phoneCommentDao()
    )
    internal val userPrefs = UserPreferencesRepository(application)
    private val parentalPrefs = ParentalPreferencesRepository(application)
    private val smsRepository = SmsRepository(database.smsDao(), application)
    internal val zoneWatcher = FamilyZoneWatcher()
    val contactsCoordinator = ContactsCoordinator.forApp(repository, viewModelScope, application)

    // ── Tabs and top-level state ──────────────────────────────────────────
    private val _selectedTab = MutableStateFlow(
        if (SavedSettings.defaultTabBusinessEnabled == true) WhoCallerTab.BUSINESS else WhoCallerTab.CALLS
    )
    val selectedTab: StateFlow<WhoCallerTab> = _selectedTab.asStateFlow()
    fun selectTab(tab: WhoCallerTab) {
        _selectedTab.value = tab
    }

    private val _pendingMemeReelUrl = MutableStateFlow<String?>(null)
    val pendingMemeReelUrl: StateFlow<String?> = _pendingMemeReelUrl.asStateFlow()
    fun setPendingMemeReelUrl(url: String?) {
        _pendingMemeReelUrl.value = url
    }

    val themeMode: StateFlow<String> =
        userPrefs.themeMode.stateIn(viewModelScope, SharingStarted.Eagerly, SavedSettings.themeMode ?: "LIGHT")
    fun setThemeMode(mode: String) {
        viewModelScope.launch { userPrefs.setThemeMode(mode) }
    }

    internal val _toastEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val toastEvent: SharedFlow<String> = _toastEvent.asSharedFlow()

    // ── Call history ──────────────────────────────────────────────────────
    private val _callFilter = MutableStateFlow(CallFilter.ALL)
    val callFilter: StateFlow<CallFilter> = _callFilter.asStateFlow()
    fun setCallFilter(filter: CallFilter) {
        _callFilter.value = filter
    }

    private val callLogWindowSize = MutableStateFlow(CallLogWindow.INITIAL_SIZE)
    internal val _hasMoreCallHistory = MutableStateFlow(false)
    val hasMoreCallHistory: StateFlow<Boolean> = _hasMoreCallHistory.asStateFlow()

    /** True once the window has grown to its ceiling, so ALL reads the whole history instead. */
    private val callHistoryRollover = MutableStateFlow(false)

    /** Doubles the shared window; at its ceiling the ALL filter rolls over to the full history. */
    fun loadMoreCallHistory() {
        val next = CallLogWindow.nextSize(callLogWindowSize.value)
        if (next == callLogWindowSize.value) callHistoryRollover.value = true
        callLogWindowSize.value = next
    }

    internal val sharedCallLogWindow: Flow<SharedCallLogWindow> = callLogWindowSize
        .flatMapLatest { limit -> flow<List<CallLogEntity>> { invoke(repository, _hasMoreCallHistory, limit) } }
        .map { SharedCallLogWindow(it) }
        .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), replay = 1)

    val filteredCallLogs: StateFlow<List<CallLogEntity>> =
        combine(_callFilter, callHistoryRollover) { filter, rollover -> pairFilterAndFlag(filter, rollover) }
            .flatMapLatest { pair -> flow { emitFilteredCallLogs(this, pair) } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Call history without the spam calls, for the screens that never show spam. */
    val spamFreeCallLogs: StateFlow<List<CallLogEntity>> =
        ResolvedCallLogsSpamFilterFlow(filteredCallLogs)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val blockedCallLogs: StateFlow<List<CallLogEntity>> =
        repository.blockedOrSpamNumbers()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _isCallLogsLoading = MutableStateFlow(false)
    private val _isBackgroundRefreshing = MutableStateFlow(false)
    val isCallLogsLoading: StateFlow<Boolean> =
        combine(_isCallLogsLoading, _isBackgroundRefreshing) { a, b -> CallLogsLoadingCombiner()(a, b) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // ── Callers, favourites, blocked ──────────────────────────────────────
    val allCallers: StateFlow<List<CallerEntity>> = contactsCoordinator.allCallers
    val favoriteContacts: StateFlow<List<CallerEntity>> = contactsCoordinator.favoriteContacts
    val blockedContacts: StateFlow<List<CallerEntity>> = contactsCoordinator.blockedContacts

    /** Callers keyed by their stored, normalised and digits-only numbers. */
    val allCallersMap: StateFlow<Map<String, CallerEntity>> = allCallers
        .map { list ->
            val map = HashMap<String, CallerEntity>(list.size * 2)
            for (caller in list) {
                map[caller.phone] = caller
                PhoneNumberNormalizer.normalize(caller.phone).takeIf { it.isNotBlank() }?.let { map.putIfAbsent(it, caller) }
                CLEAN_PHONE_REGEX.replace(caller.phone, "").takeIf { it.isNotBlank() }?.let { map.putIfAbsent(it, caller) }
            }
            map as Map<String, CallerEntity>
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val groupedCallLogs: StateFlow<List<GroupedCallLog>> =
        combine(filteredCallLogs, allCallersMap, favoriteContacts) { logs, callers, favorites ->
            val scores = callers.values.filter { it.ratingsCount > 0 }
                .associate { it.phone to (it.rating to it.ratingsCount) }
            GroupedCallLogsBuilder()(logs, callers, favorites, scores)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun toggleFavorite(caller: CallerEntity) = contactsCoordinator.toggleFavorite(caller)
    fun toggleBlock(caller: CallerEntity) = contactsCoordinator.toggleBlock(caller)

    /** Blocks or unblocks a number that may have no caller row yet. */
    fun setBlocked(phone: String, blocked: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.toggleBlockStatus(phone, blocked)
            } catch (e: Exception) {
                SafeLog.w("WhoCallerViewModel", "The block could not be saved", e)
            }
        }
    }

    // ── Call counts ───────────────────────────────────────────────────────
    private val aggregates = database.callLogAggregateDao().observePerPersonAggregates()
        .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), replay = 1)
    val callCountMap: StateFlow<Map<String, Int>> = WhoCallerViewModelPhoneCountFlow(aggregates)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    val recentCallDateMap: StateFlow<Map<String, Long>> = WhoCallerViewModelRecentCallDateFlow(aggregates)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    val frequentKeys: StateFlow<Set<String>> = WhoCallerViewModelFrequentKeysFlow(aggregates)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    // ── Contacts ──────────────────────────────────────────────────────────
    internal val _optimisticNameOverrides = MutableStateFlow<Map<String, String>>(emptyMap())
    internal val _optimisticDeletedPhones = MutableStateFlow<Set<String>>(emptySet())
    internal val _optimisticAddedContacts = MutableStateFlow<List<CallerEntity>>(emptyList())

    private val _activeTagFilter = MutableStateFlow("ALL")
    val activeTagFilter: StateFlow<String> = _activeTagFilter.asStateFlow()
    fun setActiveTagFilter(tag: String) {
        _activeTagFilter.value = tag
    }

    internal val _isContactsLoading = MutableStateFlow(false)
    val isContactsLoading: StateFlow<Boolean> = _isContactsLoading.asStateFlow()

    /** The person's own book: saved contacts, with labels, scam flags and ratings from known callers. */
    internal val ownBook: Flow<List<CallerEntity>> =
        combine(repository.contacts, repository.allCallers) { contacts, callers ->
            val labels = callers.filter { it.tag.isNotBlank() }.associate { it.phone to it.tag }
            val scamIds = callers.filter { it.isSpam }.map { it.phone }.toSet()
            val merged = mergeContactRows(contacts, labels, scamIds, callers.associateBy { it.phone })
            OwnBookRows()(merged, callers.filter { it.isContact })
        }.flowOn(Dispatchers.Default)

    /** A tag's book once it has stopped repeating the same rows. */
    internal fun settledBook(source: Flow<List<CallerEntity>>): Flow<List<CallerEntity>> =
        source.distinctUntilChanged()

    val contacts: StateFlow<List<CallerEntity>> = _activeTagFilter
        .flatMapLatest { tag -> flow { emitContacts(this, tag) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val customTags: StateFlow<Set<String>> =
        combine(userPrefs.personalCustomTags, repository.allCallers) { manual, callers ->
            mergeCustomTags(manual, personalCustomTags(emptySet(), emptyList(), callers.map { it.tag }, emptyList()))
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    suspend fun addCustomTagSync(tag: String) {
        userPrefs.addCustomTag(tag)
    }

    fun removeCustomTag(tag: String) {
        viewModelScope.launch { deleteCustomTag(tag) }
    }

    /** Saves an edited or new contact, showing it at once while the write runs. */
    fun saveContact(phone: String, name: String, tag: String = "", notes: String = "", oldPhone: String? = null) {
        val trimmed = name.trim()
        _optimisticNameOverrides.value = _optimisticNameOverrides.value + (phone to trimmed)
        val added = allCallers.value.none { it.phone == phone }
        if (added) {
            _optimisticAddedContacts.value = _optimisticAddedContacts.value +
                CallerEntity(phone = phone, name = trimmed, tag = tag, notes = notes, isContact = true)
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.saveOrUpdateContact(phone, trimmed, tag, notes, oldPhone)
                NotifyContactUpdatedWork(phone, this@WhoCallerViewModel, trimmed, tag, notes).execute(this)
            } catch (e: Exception) {
                SafeLog.w("WhoCallerViewModel", "The contact could not be saved", e)
                _optimisticNameOverrides.value = _optimisticNameOverrides.value - phone
                if (added) {
                    _optimisticAddedContacts.value = _optimisticAddedContacts.value.filterNot { it.phone == phone }
                }
                _toastEvent.emit("The contact could not be saved")
            }
        }
    }

    fun updateCallerNotes(phone: String, notes: String) {
        viewModelScope.launch(Dispatchers.IO) { CallerNotesUpdater(this@WhoCallerViewModel, phone, notes)() }
    }

    fun updateCallerTag(phone: String, tag: String) {
        viewModelScope.launch(Dispatchers.IO) { CallerTagUpdater(tag.trim(), this@WhoCallerViewModel, phone)() }
    }

    // ── Selected caller ───────────────────────────────────────────────────
    internal val _selectedCallerDetails = MutableStateFlow<CallerEntity?>(null)
    val selectedCallerDetails: StateFlow<CallerEntity?> = _selectedCallerDetails.asStateFlow()
    fun selectCaller(caller: CallerEntity?) {
        _selectedCallerDetails.value = caller
    }

    fun selectCallerByCallLog(log: CallLogEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            resolveSelectedCaller(
                log, getApplication(), allCallersMap, repository, _selectedCallerDetails, CLEAN_PHONE_REGEX
            )
        }
    }

    val comments: StateFlow<List<PhoneCommentEntity>> = _selectedCallerDetails
        .flatMapLatest { selected -> flow { emitComments(this, selected) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Search (Sherlock) ─────────────────────────────────────────────────
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    val isSearching: StateFlow<Boolean> = WhoCallerViewModelIsSearchingFlow(_searchQuery)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Ranked matches from the app's own callers, then the phonebook's live matches not among them. */
    val searchResults: StateFlow<List<CallerEntity>> =
        combine(_searchQuery, allCallers, callCountMap, frequentKeys) { query, callers, counts, frequent ->
            val spamCounts = callers.filter { it.spamCount > 0 }.associate { it.phone to it.spamCount.toLong() }
            val top = callers.filter { PhoneNumberNormalizer.canonicalKey(it.phone) in frequent }
            val ranked = rankSearchResults(callers, query, counts, spamCounts, top)
            if (query.isBlank()) ranked else {
                val live = LivePhonebookSearch(this, query)()
                ranked + live.filter { l -> ranked.none { PhoneNumberNormalizer.isSameNumber(it.phone, l.phone) } }
            }
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Phonebook matches for the call-history search box. */
    suspend fun searchPhonebookForCallLog(query: String): List<CallerEntity> =
        withContext(Dispatchers.IO) { LiveCallLogPhonebookSearch(this@WhoCallerViewModel, query)() }

    // ── Dialer ────────────────────────────────────────────────────────────
    private val _dialerQuery = MutableStateFlow("")
    val dialerQuery: StateFlow<String> = _dialerQuery.asStateFlow()
    fun setDialerQuery(query: String) {
        _dialerQuery.value = query
    }

    val t9Matches: StateFlow<List<CallerEntity>> =
        combine(WhoCallerViewModelTrimmedPhoneFlow(_dialerQuery), allCallers, callCountMap, recentCallDateMap) { query, callers, counts, dates ->
            val recent = callers.filter { (dates[it.phone] ?: 0L) > 0L }.sortedByDescending { dates[it.phone] ?: 0L }.take(20)
            val known = T9DialerMatcher()(callers, query, counts, dates, recent)
            if (query.isBlank()) known else {
                val live = LiveDialerPhonebookSearch(this, query)()
                (known + live.filter { l -> known.none { PhoneNumberNormalizer.isSameNumber(it.phone, l.phone) } }).take(15)
            }
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Messages ──────────────────────────────────────────────────────────
    val smsMessages: StateFlow<List<SmsEntity>> =
        smsRepository.allMessages.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val _cloudBackupInfo = MutableStateFlow(CloudBackupInfo())
    val cloudBackupInfo: StateFlow<CloudBackupInfo> = _cloudBackupInfo.asStateFlow()

    fun sendSms(phone: String, text: String, simSlot: Int) {
        viewModelScope.launch {
            val sent = smsRepository.sendSms(phone, text, simSlot)
            if (sent.isFailure) _toastEvent.emit("The message could not be sent: ${sent.exceptionOrNull()?.message ?: ""}")
        }
    }
    fun markConversationRead(phone: String) {
        viewModelScope.launch { smsRepository.markAsRead(phone) }
    }
    fun deleteConversation(phone: String) {
        viewModelScope.launch { smsRepository.deleteConversation(phone) }
    }

    // ── Family Shield ─────────────────────────────────────────────────────
    internal val _familyPlaces = MutableStateFlow<List<FamilyZoneWatcher.Place>>(emptyList())
    val familyPlaces: StateFlow<List<FamilyZoneWatcher.Place>> = _familyPlaces.asStateFlow()
    internal val _familyZoneEvents = MutableStateFlow<List<ParentalSyncService.FamilyZoneEvent>>(emptyList())
    val familyZoneEvents: StateFlow<List<ParentalSyncService.FamilyZoneEvent>> = _familyZoneEvents.asStateFlow()
    internal val _parentalStatusMessage = MutableStateFlow<String?>(null)
    val parentalStatusMessage: StateFlow<String?> = _parentalStatusMessage.asStateFlow()
    val parentalSession: StateFlow<ParentalSession> =
        parentalPrefs.parentalSession.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ParentalSession())

    suspend fun verifyParentPin(pin: String): Boolean = verifyPinWithTimeout(pin, parentalPrefs)

    fun refreshFamilyPlaces() {
        viewModelScope.launch {
            val session = parentalPrefs.parentalSession.first()
            if (session.groupCode.isBlank()) return@launch
            refreshFamilyPlaces(session, this@WhoCallerViewModel)
            refreshFamilyZoneEvents(session, this@WhoCallerViewModel)
        }
    }

    fun removeFamilyPlace(zoneId: String) {
        viewModelScope.launch {
            val session = parentalPrefs.parentalSession.first()
            if (session.groupCode.isNotBlank()) removeFamilyPlace(session, zoneId, this@WhoCallerViewModel)
        }
    }

    /** Signs the WhatsApp Web screen out by clearing the web session. */
    fun terminateWhatsAppSession() = WhatsAppSessionTerminator().terminate()

    // ── Deleting history ──────────────────────────────────────────────────
    /** Deletes the number's calls here and, when allowed, on the phone; true when the phone's log was cleared too. */
    suspend fun removeCallsForPhoneFromPhoneHistory(phone: String): Boolean = withContext(Dispatchers.IO) {
        repository.deleteCallLogsByPhone(phone)
        deleteFromDeviceLog("${CallLog.Calls.NUMBER} = ?", arrayOf(phone))
    }

    suspend fun removeOneCallFromPhoneHistory(log: CallLogEntity) {
        withContext(Dispatchers.IO) {
            repository.deleteCallLog(log.id)
            val cleared = deleteFromDeviceLog(
                "${CallLog.Calls.NUMBER} = ? AND ${CallLog.Calls.DATE} = ?",
                arrayOf(log.phone, log.timestamp.toString())
            )
            _toastEvent.emit(CallHistoryDeleteWords.message(CallHistoryDeleteWords.Scope.ONE_CALL, cleared))
        }
    }

    fun deleteCallLogsFor(phone: String) {
        viewModelScope.launch { deleteCallLogsForPhone(this@WhoCallerViewModel, phone) }
    }

    fun deleteCallLog(log: CallLogEntity) {
        viewModelScope.launch { removeCallLogFromHistory(this@WhoCallerViewModel, log) }
    }

    private fun deleteFromDeviceLog(where: String, args: Array<String>): Boolean {
        val ctx = getApplication<Application>()
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return false
        return try {
            ctx.contentResolver.delete(CallLog.Calls.CONTENT_URI, where, args) > 0
        } catch (e: Exception) {
            SafeLog.w("WhoCallerViewModel", "The phone's call history could not be changed", e)
            false
        }
    }

    fun clearCacheAndReindex() {
        viewModelScope.launch(Dispatchers.IO) { clearAppCacheAndReindex(getApplication(), this@WhoCallerViewModel) }
    }

    // ── Reading the phone's contacts and call log ─────────────────────────
    /** Reads one page of the phone's call log at or after [windowStart], older than [cursor]. */
    suspend fun readCallLogPage(
        context: Context,
        windowStart: Long,
        cursor: CallLogLoadingPlan.HistoryCursor?
    ): CallLogLoadingPlan.HistoryPage<DeviceCallRow> = withContext(Dispatchers.IO) {
        val selection = StringBuilder("${CallLog.Calls.DATE} >= ?")
        val args = mutableListOf(windowStart.toString())
        if (cursor != null) {
            selection.append(" AND (${CallLog.Calls.DATE} < ? OR (${CallLog.Calls.DATE} = ? AND ${CallLog.Calls._ID} < ?))")
            args += listOf(cursor.date.toString(), cursor.date.toString(), cursor.id.toString())
        }
        val rows = mutableListOf<DeviceCallRow>()
        var last: CallLogLoadingPlan.HistoryCursor? = null
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI, null, selection.toString(), args.toTypedArray(),
            "${CallLog.Calls.DATE} DESC, ${CallLog.Calls._ID} DESC"
        )?.use { c ->
            fun str(col: String) = c.getColumnIndex(col).takeIf { it >= 0 }?.let { c.getString(it) }
            while (rows.size < CallLogLoadingPlan.PAGE_SIZE && c.moveToNext()) {
                val date = str(CallLog.Calls.DATE)?.toLongOrNull() ?: 0L
                rows += DeviceCallRow(
                    number = str(CallLog.Calls.NUMBER),
                    cachedName = str(CallLog.Calls.CACHED_NAME),
                    type = str(CallLog.Calls.TYPE)?.toIntOrNull() ?: 0,
                    date = date,
                    duration = str(CallLog.Calls.DURATION)?.toIntOrNull() ?: 0,
                    phoneAccountId = str(CallLog.Calls.PHONE_ACCOUNT_ID),
                    subscriptionId = str("subscription_id"),
                    simId = str("sim_id"),
                )
                last = CallLogLoadingPlan.HistoryCursor(date, str(CallLog.Calls._ID)?.toLongOrNull() ?: 0L)
            }
        }
        CallLogLoadingPlan.HistoryPage(rows, last, rows.size)
    }

    /** Brings the phone's contacts, then the calls newer than the newest one held, into the app. */
    fun syncSystemContactsAndLogs() {
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            syncContactsOnlyInternal(ctx)
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return@launch
            _isBackgroundRefreshing.value = true
            try {
                val newestHeld = repository.getLatestCallLogTimestamp()
                val windowStart = newestHeld?.let { CallLogLoadingPlan.refreshStartDate(it) } ?: 0L
                val names = allCallers.value.filter { it.isContact }.associate { it.phone to it.name }
                val reader = CallLogBatchReader(
                    Ref.ObjectRef(), HashMap(), names, mutableListOf(), Ref.BooleanRef(), this@WhoCallerViewModel, Ref.IntRef(), ctx
                )
                val outcome = CallLogLoadingPlan.walkPages(
                    readPage = { cursor -> readOutcome(ctx, windowStart, cursor) },
                    onPage = { page -> reader(page) }
                )
                if (outcome != CallLogLoadingPlan.HistoryReadOutcome.COMPLETE) {
                    _toastEvent.emit(CallLogLoadingPlan.messageFor(outcome))
                }
            } catch (e: Exception) {
                SafeLog.w("WhoCallerViewModel", "The phone's call history could not be read", e)
            } finally {
                _isBackgroundRefreshing.value = false
            }
        }
    }

    private val contactsDebounceJob = Ref.ObjectRef<Job?>()
    private val contactsObserver: ContentObserver =
        ContactsObserver(contactsDebounceJob, this, application, Handler(Looper.getMainLooper()))
    private val foregroundWatcher = ForegroundScreenWatcher(application) {
        viewModelScope.launch { OnScreenCameToFrontWork { syncSystemContactsAndLogs() }.execute() }
    }

    init {
        try {
            application.contentResolver.registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, contactsObserver
            )
        } catch (e: Exception) {
            SafeLog.w("WhoCallerViewModel", "Contact changes cannot be followed", e)
        }
        foregroundWatcher.start()
        syncSystemContactsAndLogs()
    }

    override fun onCleared() {
        foregroundWatcher.stop()
        getApplication<Application>().contentResolver.unregisterContentObserver(contactsObserver)
        super.onCleared()
    }
}

// ── from CallLogBatchReader.kt ──
/*
 * Turns each page of device call-log rows into CallLogEntity records and inserts them through the
 * view model's repository. The Ref holders (newest date, first-batch flag, running count) and the
 * slot cache outlive a single call, so one instance keeps state across every page it is invoked
 * with. The first five entries are inserted early, and whatever remains of each page is inserted
 * when that page ends.
 */


private class CallLogBatchReader(
    private val newestCallDate: Ref.ObjectRef<Long?>,
    private val simSlots: HashMap<String, Int>,
    private val contactsMap: Map<String, String>,
    private val batch: MutableList<CallLogEntity>,
    private val firstBatchInserted: Ref.BooleanRef,
    private val viewModel: WhoCallerViewModel,
    private val count: Ref.IntRef,
    private val context: Context,
) {
    suspend operator fun invoke(page: List<WhoCallerViewModel.DeviceCallRow>) {
        // The newest date is set only once, from the first row of the first non-empty page; an
        // empty page leaves it null so the next page tries again.
        var newestThisPass: Long? = newestCallDate.element
        if (newestThisPass == null) {
            newestThisPass = page.firstOrNull()?.date
            newestCallDate.element = newestThisPass
        }

        var pageCount = 0
        page.forEach { candidate ->
            val phone = CallLogLoadingPlan.deviceCallPhone(candidate.number)
            val blank = phone.isBlank()
            val fallbackName = PhoneNumberNormalizer.cleanCallerName(candidate.cachedName).ifBlank { null }
            val type = CallLogLoadingPlan.callTypeFor(candidate.type)
            // Joining the three identifiers with '|' means each distinct combination, for example
            // "acc|1|2", asks SimManagerHelper only once and later rows reuse the cached slot.
            val slotKey = "${candidate.phoneAccountId}|${candidate.subscriptionId}|${candidate.simId}"
            val resolvedSlot = simSlots.getOrPut(slotKey) {
                SimManagerHelper.resolveSimSlot(
                    context,
                    candidate.phoneAccountId,
                    candidate.subscriptionId,
                    candidate.simId
                )
            }
            // Contact name first, then a usable cached name, then the formatted number
            val name = contactsMap[phone]
                ?: (if (phone.length >= 7) contactsMap[phone.takeLast(10)] else null)
                ?: fallbackName?.takeIf {
                    // Name order is contact match, then a match on the last ten characters for
                    // numbers of seven or more characters, then the cached name unless it is a
                    // placeholder such as "Unknown" or starts with "Verified User".
                    it.isNotBlank() &&
                        !it.equals("Unknown", ignoreCase = true) &&
                        !it.equals("Unknown Caller", ignoreCase = true) &&
                        !it.equals("Unknown Number", ignoreCase = true) &&
                        !it.equals("Private Number", ignoreCase = true) &&
                        !it.startsWith("Verified User", ignoreCase = true) &&
                        !it.equals("Verified User", ignoreCase = true) &&
                        !it.equals("Verified Caller", ignoreCase = true)
                }
                ?: if (blank) {
                    "Private Number"
                } else {
                    // A blank number becomes "Private Number"; otherwise the formatted number is
                    // used, or "Unknown Caller" if formatting gives a blank string.
                    PhoneNumberNormalizer.formatDisplay(phone).ifBlank { "Unknown Caller" }
                }
            batch.add(
                CallLogEntity(
                    phone = phone,
                    callerName = name,
                    callType = type,
                    timestamp = candidate.date,
                    durationSeconds = candidate.duration,
                    simSlot = resolvedSlot
                )
            )
            pageCount += 1

            // The early insert happens once across all pages, when five entries first accumulate;
            // a copy is passed because the list is cleared right after.
            if (batch.size >= 5 && !firstBatchInserted.element) {
                viewModel.repository.insertCallLogs(batch.toList())
                batch.clear()
                firstBatchInserted.element = true
            }
        }

        // Leftover entries are inserted at page end, so the batch is empty between calls.
        if (batch.isNotEmpty()) {
            viewModel.repository.insertCallLogs(batch)
            batch.clear()
        }

        // Entries inserted early are counted here too.
        count.element += pageCount
    }
}

// ── from ContactsObserver.kt ──
/*
 * Watches for contact changes and, after a quiet period, reloads the phonebook cache and re-syncs
 * contacts, but only once the contacts disclosure has been accepted. A shared job holder lets each
 * new change cancel the pending reload, so a burst of changes leads to a single reload. The work
 * runs in the view model's scope on the IO dispatcher, so it stops when that scope is cancelled.
 */


/**
 * The job holder is passed in, so the creator and this observer refer to the same pending job.
 */
private class ContactsObserver(
    private val contactsDebounceJob: Ref.ObjectRef<Job?>,
    private val model: WhoCallerViewModel,
    private val application: Application,
    handler: Handler
) : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // For example, changes at 0 ms and 500 ms cancel the first job, leaving a single
            // reload at about 1700 ms.
            contactsDebounceJob.element?.cancel()
            contactsDebounceJob.element = model.viewModelScope.launch(Dispatchers.IO) {
                // Debounce bursts of contact changes before reloading
                delay(1200)
                // Consent is checked after the wait, so a withdrawal during the delay skips the
                // reload.
                if (!ContactsDisclosureConsent.isAccepted(application)) return@launch
                try {
                    FastCacheManager.reloadPhonebook(application)
                    model.syncContactsOnlyInternal(application)
                } catch (e: Exception) { SafeLog.w("WhoCallerViewModel", "Something in this part did not work", e) }
            }
        }
    }

// ── from RefreshFamilyPlaces.kt ──
/*
 * Fetches the group's saved zones and, on success, passes them as places to the view model's zone
 * watcher. It then publishes the same mapped list. On failure it only logs, so the previous places
 * stay as they were.
 */


private suspend fun refreshFamilyPlaces(session: ParentalSession, model: WhoCallerViewModel) {
    ParentalSyncService.getFamilyZones(session.groupCode)
        .onSuccess { zones ->
            val mapped = zones.map {
                FamilyZoneWatcher.Place(it.zoneId, it.zoneName, it.latitude, it.longitude, it.radiusMeters.toDouble())
            }
            // The watcher and the published value both receive the same mapped list.
            model.zoneWatcher.setPlaces(mapped)
            model._familyPlaces.value = mapped
        }
        .onFailure {
            SafeLog.w("WhoCallerViewModel", "The saved places could not be loaded just now")
        }
}

// ── from RefreshFamilyZoneEvents.kt ──
/*
 * Loads the group's zone arrival events for the past week and publishes them on the view model. A
 * failure is only logged, so the earlier event list stays.
 */


private suspend fun refreshFamilyZoneEvents(session: ParentalSession, model: WhoCallerViewModel) {
    // Events of the last seven days
    val sinceMillis = System.currentTimeMillis() - 604_800_000L
    ParentalSyncService.getFamilyZoneEvents(session.groupCode, sinceMillis)
        .onSuccess { events ->
            model._familyZoneEvents.value = events
        }
        .onFailure {
            SafeLog.w("WhoCallerViewModel", "The arrival times could not be loaded just now")
        }
}

// ── from RemoveFamilyPlace.kt ──
/*
 * Deletes a zone from the group and, on success, shows a confirmation and reloads the places. On
 * failure it shows the error's message, or a fallback when there is none.
 */


private suspend fun removeFamilyPlace(session: ParentalSession, zoneId: String, model: WhoCallerViewModel) {
    ParentalSyncService.deleteFamilyZone(session.groupCode, zoneId)
        .onSuccess {
            model._parentalStatusMessage.value = "\u2705 The place was removed."
            // Reloading only after the delete succeeds means the watcher and the list drop the
            // zone.
            model.refreshFamilyPlaces()
        }
        .onFailure { err ->
            model._parentalStatusMessage.value = "\u26a0\ufe0f ${err.message ?: "We couldn't remove that place just now."}"
        }
}

// ── from MergeContactRows.kt ──
/*
 * Forwards all four inputs unchanged to mergeBookRows, so the merged rows come entirely from that
 * function.
 */


private fun mergeContactRows(
    contacts: List<CallerEntity>,
    phoneLabels: Map<String, String>,
    scamIds: Set<String>,
    recentCallers: Map<String, CallerEntity>
): List<CallerEntity> = mergeBookRows(contacts, phoneLabels, scamIds, recentCallers)

// ── from MergeCustomTags.kt ──
/*
 * Combines tags from both sources into one set, so a tag present in both appears once.
 */

/** Union of both tag sets, without the spam and scam tags. */
private fun mergeCustomTags(manual: Set<String>, categoryOnly: Set<String>): Set<String> =
    (manual + categoryOnly).filter {
        // Matching ignores case but needs the whole tag, so "SPAM" is removed while "Spam call" is
        // kept.
        !it.equals("Spam", true) &&
        !it.equals("Scam", true) &&
        !it.equals("Community Spam", true)
    }.toSet()

// ── from PairFilterAndFlag.kt ──
/*
 * Returns the given filter and flag together as a Pair, unchanged.
 */

private suspend fun pairFilterAndFlag(
    filter: CallFilter,
    flag: Boolean
): Pair<CallFilter, Boolean> = filter to flag

// ── from ResolvedCallLogsOf.kt ──
/*
 * Passes the call logs and caller map to resolveCallLogs and returns its result directly.
 */


private suspend fun resolvedCallLogsOf(
    logs: List<CallLogEntity>,
    callers: Map<String, CallerEntity>
): ResolvedCallLogs = resolveCallLogs(logs, callers)

// ── from T9DialerMatcher.kt ──
/*
 * Builds dialer suggestions by passing the trimmed query, call counts, recent call dates and
 * recent calls to SmartSearchHelper, keeping at most fifteen ranked results.
 */


private class T9DialerMatcher {
    operator fun invoke(
        allContacts: List<CallerEntity>,
        query: String,
        callCountMap: Map<String, Int>,
        recentCallDateMap: Map<String, Long>,
        recentCalls: List<CallerEntity>
    ): List<CallerEntity> {
        val trimmed = query.trim()
        // Whitespace-only queries return nothing without ranking.
        if (trimmed.isBlank()) return emptyList()
        return SmartSearchHelper.searchAndRank(
            allContacts,
            trimmed,
            callCountMap,
            recentCallDateMap,
            recentCalls
        ).take(15) // Limit T9 suggestions to 15
    }
}

// ── Book and history helpers the pieces above call ──

/**
 * Puts each known caller's label, scam flag and rating onto the matching contact row; a contact's
 * own label wins over the caller's.
 */
private fun mergeBookRows(
    contacts: List<CallerEntity>,
    phoneLabels: Map<String, String>,
    scamIds: Set<String>,
    recentCallers: Map<String, CallerEntity>
): List<CallerEntity> = contacts.map { contact ->
    val known = recentCallers[contact.phone]
    contact.copy(
        tag = contact.tag.ifBlank { phoneLabels[contact.phone].orEmpty() },
        isSpam = contact.isSpam || contact.phone in scamIds,
        rating = if (contact.ratingsCount == 0) known?.rating ?: contact.rating else contact.rating,
        ratingsCount = if (contact.ratingsCount == 0) known?.ratingsCount ?: 0 else contact.ratingsCount
    )
}

/**
 * The book rows plus the saved callers known only from the call history, one row per number
 * (the first spelling wins), in name order.
 */
internal fun ownBookRows(rows: List<CallerEntity>, callLogs: List<CallerEntity>): List<CallerEntity> =
    (rows + callLogs)
        .distinctBy { PhoneNumberNormalizer.canonicalKey(it.phone).ifBlank { it.phone } }
        .sortedBy { it.name.lowercase() }

/** Pairs each call with its normalised number, its last ten digits and its caller, when one is known. */
private fun resolveCallLogs(logs: List<CallLogEntity>, callers: Map<String, CallerEntity>): ResolvedCallLogs =
    ResolvedCallLogs(
        logs,
        logs.map { log ->
            val norm = PhoneNumberNormalizer.normalize(log.phone)
            val digits = CLEAN_PHONE_REGEX.replace(log.phone, "")
            val last10 = if (digits.length >= 10) digits.takeLast(10) else null
            ResolvedCallLog(log, norm, last10, callers[log.phone] ?: callers[norm] ?: last10?.let { callers[it] })
        }
    )
