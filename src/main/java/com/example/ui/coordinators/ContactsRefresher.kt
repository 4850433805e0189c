/*
 * Runs one phone-book-to-local-store refresh at a time on the given scope and publishes its
 * progress and result as state flows. refresh() launches refreshNow() on the IO dispatcher, which
 * checks permission, reads through the reader and writes through the store. Any failure other than
 * cancellation becomes a Failed outcome.
 */
package com.example.ui.coordinators

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.example.data.repository.WhoCallerRepository
import com.example.util.SafeLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Refreshes the local contact list from the device's phone book.
 *
 * `isRefreshing` says whether a refresh is in flight right now, and `outcome`
 * says how the last refresh ended.
 */
class ContactsRefresher(
    private val phonebookReader: ContactsPhonebookReader,
    private val localStore: ContactsLocalStore,
    private val scope: CoroutineScope,
    private val canReadPhonebook: () -> Boolean,
) {

    /**
     * Set true only inside the launched job, so it is still false in the short gap before the job
     * starts.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Null while a refresh runs and after clearOutcome.
     */
    private val _outcome = MutableStateFlow<ContactsRefreshOutcome?>(null)
    val outcome: StateFlow<ContactsRefreshOutcome?> = _outcome.asStateFlow()

    private var refreshJob: Job? = null

    /**
     * Start a refresh. Calling it while one is already running returns the same
     * job.
     */
    fun refresh(): Job {
        val current = refreshJob
        // Joining the active job keeps two refreshes from merging the phone book at once; a
        // finished or cancelled job falls through and a new one starts.
        if (current != null && current.isActive) return current
        val job = scope.launch(Dispatchers.IO) {
            try {
                _isRefreshing.value = true
                // Cleared first so observers never see the previous outcome while this refresh
                // runs.
                _outcome.value = null
                _outcome.value = try {
                    refreshNow()
                } catch (e: CancellationException) {
                    // Rethrown so cancellation ends the job instead of being reported as a
                    // failure; the finally block still resets the flag.
                    throw e
                } catch (e: Exception) {
                    SafeLog.e(TAG, "The contact list could not be refreshed: ${e.message}")
                    ContactsRefreshOutcome.Failed(ContactsRefreshFailure.LOCAL_CONTACTS_UNAVAILABLE)
                }
            } finally {
                _isRefreshing.value = false
            }
        }
        refreshJob = job
        return job
    }

    /**
     * Clears the outcome if it is still the given one.
     */
    fun clearOutcome(outcome: ContactsRefreshOutcome) {
        // Identity, not equality: a newer refresh's outcome object is kept even if it equals the
        // old one.
        if (_outcome.value === outcome) {
            _outcome.value = null
        }
    }

    private suspend fun refreshNow(): ContactsRefreshOutcome {
        if (!canReadPhonebook()) {
            return ContactsRefreshOutcome.Failed(ContactsRefreshFailure.CONTACTS_PERMISSION_MISSING)
        }

        val phonebook = phonebookReader.read()
            ?: return ContactsRefreshOutcome.Failed(ContactsRefreshFailure.PHONEBOOK_UNREADABLE)

        // Counted before saving so the difference gives how many contacts the refresh added.
        val before = localStore.load().size
        val updated = localStore.save(phonebook)
        // Clamped at zero: 10 before and 13 after gives 3, while 10 before and 8 after gives 0
        // rather than -2.
        return ContactsRefreshOutcome.Completed(
            updated,
            (updated.size - before).coerceAtLeast(0),
        )
    }

    /**
     * The permission lambda is evaluated on every refresh, so a later grant or revoke is seen by
     * the next one.
     */
    companion object {
        private const val TAG = "ContactsRefresher"

        /**
         * Wire the refresher against the app's repository, the device's phone book
         * and the given scope.
         */
        fun forApp(
            repository: WhoCallerRepository,
            scope: CoroutineScope,
            appContext: Context,
        ): ContactsRefresher = ContactsRefresher(
            phonebookReader = SystemContactsPhonebookReader(appContext),
            localStore = RepositoryContactsLocalStore(repository),
            scope = scope,
            canReadPhonebook = {
                ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.READ_CONTACTS,
                ) == PackageManager.PERMISSION_GRANTED
            },
        )
    }
}
