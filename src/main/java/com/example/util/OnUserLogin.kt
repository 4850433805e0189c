/*
 * Resets the CRM state for a newly signed-in account and reloads it in a fixed order. It clears
 * caches and published lists, starts the watchers, attaches the local database, loads the local
 * book and then the cached contacts. Finally it either fetches from the cloud or publishes the
 * book. _isLoading brackets the whole sequence through finally, and cancellation is rethrown while
 * other exceptions are only logged.
 */
package com.example.util

import android.content.Context
import com.example.util.CloudBusinessCrmManager.PublishedCrmLists
import com.example.util.CloudBusinessCrmManager._binState
import com.example.util.CloudBusinessCrmManager._bookState
import com.example.util.CloudBusinessCrmManager._businessContacts
import com.example.util.CloudBusinessCrmManager._isInitialized
import com.example.util.CloudBusinessCrmManager._isLoading
import com.example.util.CloudBusinessCrmManager._recycledContacts
import com.example.util.CloudBusinessCrmManager.attachLocalDatabase
import com.example.util.CloudBusinessCrmManager.bindAccount
import com.example.util.CloudBusinessCrmManager.cachedDeviceId
import com.example.util.CloudBusinessCrmManager.cachedUserPhone
import com.example.util.CloudBusinessCrmManager.contactsCache
import com.example.util.CloudBusinessCrmManager.fetchFromCloud
import com.example.util.CloudBusinessCrmManager.loadCachedContacts
import com.example.util.CloudBusinessCrmManager.loadLocalBook
import com.example.util.CloudBusinessCrmManager.pendingCloudSync
import com.example.util.CloudBusinessCrmManager.publishBookArrived
import com.example.util.CloudBusinessCrmManager.publishedLists
import com.example.util.CloudBusinessCrmManager.sharedWorkspaceOn
import com.example.util.CloudBusinessCrmManager.startSharedWorkspaceMeter
import com.example.util.CloudBusinessCrmManager.watchSharedWorkspace
import java.util.concurrent.CancellationException

suspend fun onUserLogin(phone: String, deviceId: String, context: Context) {
    try {
        SafeLog.i("CloudBusinessCrm", "onUserLogin: binding the workspace to the signed-in account")
        _isLoading.value = true

        cachedUserPhone = PhoneNumberNormalizer.normalize(phone)
        // A blank deviceId falls back to the hardware id from LicenseSecurityManager.
        cachedDeviceId = if (deviceId.isNotBlank()) deviceId else LicenseSecurityManager.getHardwareDeviceId(context)

        // Drop anything from a previous signed-in session.
        contactsCache.clear()
        pendingCloudSync.clear()
        publishedLists = PublishedCrmLists(emptyList(), emptyList())
        _businessContacts.value = emptyList()
        _recycledContacts.value = emptyList()

        // Initialization is marked false and both states are set to Loading before any load
        // begins, so observers do not read the previous account's state as ready.
        _isInitialized.value = false
        _bookState.value = CrmBookState.Loading
        _binState.value = CrmBookState.Loading

        // Start the listeners before the initial load.
        watchSharedWorkspace(context)
        // bindAccount receives the normalized phone set above, not the raw argument.
        bindAccount(context, cachedUserPhone)

        attachLocalDatabase(context, null)

        // Load the phone's own book first, then reconcile with the cloud workspace.
        loadLocalBook()

        // Load last known state from the local cache
        loadCachedContacts(context, cachedUserPhone)

        // The cloud is fetched only in shared mode; otherwise publishBookArrived is called
        // directly.
        if (sharedWorkspaceOn(context)) {
            startSharedWorkspaceMeter(context)
            fetchFromCloud(context, true)
        } else {
            publishBookArrived()
        }

        // Initialization counts as done unless the book state ended as Failed; an exception
        // earlier skips this line and leaves it false.
        _isInitialized.value = _bookState.value !is CrmBookState.Failed
    } catch (e: CancellationException) {
        // Cancellation is propagated to the caller.
        throw e
    } catch (e: Exception) {
        SafeLog.e("CloudBusinessCrm", "onUserLogin CRM initialization error", e)
    } finally {
        // Runs on success, error and cancellation, so the loading flag is cleared on every exit.
        _isLoading.value = false
    }
}
