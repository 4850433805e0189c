/*
 * Keeps every in-memory view of a number's caller name consistent when a name is set or removed.
 * writeName and forgetName run the same synchronous sequence: update the fast name cache and
 * contact list, rewrite cached call logs and favorites, invalidate the resolved caller, and notify
 * the bus. Only when a Context is given do they then rewrite the database call history on a
 * background IO coroutine. Listeners are notified before that database write finishes, so history
 * rows may briefly still show the old name.
 */
package com.example.util

import android.content.Context

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Writes or removes a display name for a number in the caches and the call history.
 */
object ContactNameRefresh {

    private const val TAG = "ContactNameRefresh"

    /**
     * The SupervisorJob keeps one failed history write from cancelling the scope, so later
     * launches still run. The scope is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Saves [name] for [phone] in the caches and the call history and notifies listeners.
     * Returns false when either value is empty or the name is not usable.
     */
    fun writeName(phone: String, name: String, context: Context? = null): Boolean {
        val trimmedPhone = phone.trim()
        val trimmedName = name.trim()
        // Both checks run on trimmed values, so an all-space phone or name is rejected.
        if (trimmedPhone.isEmpty() || trimmedName.isEmpty()) return false
        if (!CallerNameRules.isUsableCallerName(trimmedName, trimmedPhone)) return false

        FastCacheManager.putFastName(trimmedPhone, trimmedName)
        FastCacheManager.updateContacts(
            listOf(CallerEntity(phone = trimmedPhone, name = trimmedName)),
            context,
        )
        UnknownCallerNamePool.remember(trimmedPhone)
        rewriteHeldNames(trimmedPhone, trimmedName)
        ContactLookupHelper.invalidateResolvedCaller(trimmedPhone)
        NameRefreshBus.notifyNameChanged(trimmedPhone)

        if (context != null) {
            // The background write uses the application context, so the coroutine does not keep
            // the passed context, which may be short-lived. The passed context is used only when
            // it has no application context.
            val appContext = context.applicationContext ?: context
            scope.launch { writeHistoryNames(appContext, trimmedPhone, trimmedName) }
        }
        return true
    }

    fun forgetName(phone: String, context: Context? = null) {
        val trimmedPhone = phone.trim()
        if (trimmedPhone.isEmpty()) return
        // The callback removes one given spelling from the fast cache; evict decides which
        // spellings it is called with.
        ContactForgetting.evict(trimmedPhone) { spelling ->
            FastCacheManager.removeContact(spelling)
        }
        FastCacheManager.updateContacts(emptyList(), context)
        // The number itself stands in for the removed name.
        rewriteHeldNames(trimmedPhone, trimmedPhone)
        UnknownCallerNamePool.forget(trimmedPhone)
        ContactLookupHelper.invalidateResolvedCaller(trimmedPhone)
        NameRefreshBus.notifyNameChanged(trimmedPhone)
        if (context != null) {
            val appContext = context.applicationContext ?: context
            scope.launch { writeHistoryNames(appContext, trimmedPhone, trimmedPhone) }
        }
    }

    /** Invalidates the resolved caller for [phone] and notifies listeners. */
    fun publishChange(phone: String) {
        val trimmedPhone = phone.trim()
        if (trimmedPhone.isEmpty()) return
        ContactLookupHelper.invalidateResolvedCaller(trimmedPhone)
        NameRefreshBus.notifyNameChanged(trimmedPhone)
    }

    /**
     * Entries are matched with isSamePerson rather than equality, so ones stored under another
     * spelling of the number are also renamed. Each list is rebuilt and swapped in while its own
     * lock is held, so readers that lock the same list never see it half replaced.
     */
    private fun rewriteHeldNames(phone: String, name: String) {
        synchronized(FastCacheManager.callLogsCache) {
            val updated = FastCacheManager.callLogsCache.map { log ->
                if (ContactKeyRules.isSamePerson(log.phone, phone)) log.copy(callerName = name) else log
            }
            FastCacheManager.callLogsCache.clear()
            FastCacheManager.callLogsCache.addAll(updated)
        }
        synchronized(FastCacheManager.favoritesCache) {
            val updated = FastCacheManager.favoritesCache.map { fav ->
                if (ContactKeyRules.isSamePerson(fav.phone, phone)) fav.copy(name = name) else fav
            }
            FastCacheManager.favoritesCache.clear()
            FastCacheManager.favoritesCache.addAll(updated)
        }
    }

    private suspend fun writeHistoryNames(appContext: Context, phone: String, displayName: String) {
        try {
            val db = WhoCallerDatabase.getDatabase(appContext)
            // Three spellings are passed so that the DAO can match rows stored in any of these
            // forms. For example, "+91 98-765" gives digitsOnly "+9198765".
            val digitsOnly = phone.filter { it.isDigit() || it == '+' }
            val normalized = PhoneNumberNormalizer.normalize(phone)
            db.callLogDao().updateCallerNameForPhone(phone, digitsOnly, normalized, displayName)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The name in the call history could not be rewritten", e)
        }
    }
}
