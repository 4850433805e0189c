/*
 * Watches for contact changes and, after a quiet period, reloads the phonebook cache and re-syncs
 * contacts, but only once the contacts disclosure has been accepted. A shared job holder lets each
 * new change cancel the pending reload, so a burst of changes leads to a single reload. The work
 * runs in the view model's scope on the IO dispatcher, so it stops when that scope is cancelled.
 */
package com.example.ui

import android.app.Application
import android.database.ContentObserver
import android.os.Handler
import androidx.lifecycle.viewModelScope
import com.example.util.ContactsDisclosureConsent
import com.example.util.FastCacheManager
import com.example.util.SafeLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
