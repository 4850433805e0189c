/*
 * Turns the repository's caller streams into StateFlows that live in the supplied scope, and joins
 * the full list with a mutable search query to produce the filtered list. Refresh calls and
 * refresh state are passed through to the refresher. Favorite and block writes go to the
 * repository from fire-and-forget coroutines. Nothing here updates local state after a write, so
 * the lists change only when the repository's flows emit again. Each stateIn pipeline starts on
 * its first collector and then keeps running until the scope is cancelled.
 */
package com.example.ui.coordinators

import android.content.Context
import com.example.data.model.CallerEntity
import com.example.data.repository.WhoCallerRepository
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the Contacts tab's UI state: the contacts [StateFlow]s and their `stateIn`
 * pipelines (allCallers / filteredContacts / favoriteContacts / blockedContacts),
 * the favorite/block toggles, and the refresh state, which is delegated to
 * [ContactsRefresher].
 *
 * [filteredContacts] runs its filter on [Dispatchers.Default] so it stays off the
 * main thread; the favorite/block mutations run on [Dispatchers.IO] in [scope].
 */
class ContactsCoordinator(
    private val repository: WhoCallerRepository,
    private val scope: CoroutineScope,
    private val refresher: ContactsRefresher
) {
    companion object {
        /**
         * Builds the refresher from the same repository and scope, so the refresher shares the
         * coordinator's lifetime.
         */
        fun forApp(
            repository: WhoCallerRepository,
            scope: CoroutineScope,
            appContext: Context
        ): ContactsCoordinator = ContactsCoordinator(
            repository, scope, ContactsRefresher.forApp(repository, scope, appContext)
        )
    }

    private val TAG = "ContactsCoordinator"

    // ==================== DIALER SEARCH CACHE ====================
    // Search query and filtered contacts list cache
    private val _contactSearchQuery = MutableStateFlow("")
    /**
     * Read-only view of the query; only setContactSearchQuery writes it.
     */
    val contactSearchQuery: StateFlow<String> = _contactSearchQuery.asStateFlow()

    /**
     * Starts empty, so collectors cannot tell "not loaded yet" from "no contacts" until the
     * repository's first emission.
     */
    val allCallers: StateFlow<List<CallerEntity>> =
        repository.allCallers.stateIn(scope, SharingStarted.Lazily, emptyList())

    /**
     * Contacts filtered by the search query on the Default dispatcher to avoid jank
     */
    val filteredContacts: StateFlow<List<CallerEntity>> = combine(
        allCallers,
        _contactSearchQuery
    ) { callers, query ->
        withContext(Dispatchers.Default) {
            // A blank or whitespace-only query returns the incoming list instance unchanged.
            if (query.isBlank()) {
                callers
            } else {
                // Names are matched case-insensitively on a trimmed query: "  Ann " becomes "ann"
                // and matches "ANNA". Phones are matched as a raw substring, so "555" matches "+1
                // 555-0100", but "5550100" does not.
                val lowercaseQuery = query.trim().lowercase()
                callers.filter { caller ->
                    caller.name.lowercase().contains(lowercaseQuery) ||
                    caller.phone.contains(lowercaseQuery)
                }
            }
        }
    }.stateIn(scope, SharingStarted.Lazily, emptyList())

    /**
     * Not tied to the search query; these lists come straight from the repository.
     */
    val favoriteContacts: StateFlow<List<CallerEntity>> =
        repository.favoriteCallers.stateIn(scope, SharingStarted.Lazily, emptyList())

    val blockedContacts: StateFlow<List<CallerEntity>> =
        repository.blockedCallers.stateIn(scope, SharingStarted.Lazily, emptyList())

    // ==================== REFRESH + OUTCOME (delegated) ====================

    /** `true` while a contacts refresh is in flight. */
    val isRefreshing get() = refresher.isRefreshing

    /** The last refresh outcome, as tracked by [ContactsRefresher]. */
    val refreshOutcome get() = refresher.outcome

    /**
     * StateFlow ignores a value equal to the current one, so setting the same query again does not
     * rerun the filter.
     */
    fun setContactSearchQuery(query: String) {
        _contactSearchQuery.value = query
    }

    /** Starts a contacts refresh; the work and its state live in [ContactsRefresher]. */
    fun refreshContacts(): Job = refresher.refresh()

    /** Clears a shown outcome so it doesn't re-show. */
    fun clearRefreshOutcome(outcome: ContactsRefreshOutcome) = refresher.clearOutcome(outcome)

    /**
     * The new value is the inverse of the flag on the passed snapshot, not of the stored state.
     * Two calls with the same snapshot therefore request the same value twice rather than flipping
     * it back. Failures are only logged, and the caller gets no result or Job.
     */
    fun toggleFavorite(caller: CallerEntity) {
        scope.launch(Dispatchers.IO) {
            try {
                repository.toggleFavoriteStatus(
                    phone = caller.phone,
                    isFavorite = !caller.isFavorite,
                    callerName = caller.name
                )
                // The log line carries no phone number or name.
                SafeLog.d(TAG, "Toggled favorite for contact")
            } catch (e: Exception) {
                SafeLog.e(TAG, "Failed to toggle favorite: ${e.message}")
            }
        }
    }

    /**
     * Same snapshot-based inversion and log-only failure handling as toggleFavorite, but no
     * fallback name is sent.
     */
    fun toggleBlock(caller: CallerEntity) {
        scope.launch(Dispatchers.IO) {
            try {
                repository.toggleBlockStatus(
                    phone = caller.phone,
                    isBlocked = !caller.isBlocked
                )
                SafeLog.d(TAG, "Toggled block for contact")
            } catch (e: Exception) {
                SafeLog.e(TAG, "Failed to toggle block: ${e.message}")
            }
        }
    }
}
