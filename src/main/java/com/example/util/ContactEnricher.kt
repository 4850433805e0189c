/*
 * Fills in what this phone already knows about a number before any cloud lookup: the saved caller
 * row, with the name the phonebook or the name cache holds when the row has none. A phonebook
 * name the row lacks is written back to the row in the background. Names the user suggests go
 * into the name cache, so every screen that resolves the number shows them.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ContactEnricher {
    private const val TAG = "ContactEnricher"

    /**
     * The saved row for [phone] with its best local name, or null when this phone knows nothing
     * of the number. [scope] carries the background write-back.
     */
    suspend fun enrich(phone: String, context: Context, scope: CoroutineScope): CallerEntity? {
        val dao = WhoCallerDatabase.getDatabase(context).callerDao()
        val row = try { dao.getCallerByPhone(phone) } catch (e: Exception) {
            SafeLog.w(TAG, "The saved row could not be read: ${e.message}")
            null
        }
        val bookName = FastCacheManager.queryPhonebookSync(context, phone)
            ?.takeIf { CallerNameRules.isUsableCallerName(it, phone) }
        val knownName = bookName ?: FastCacheManager.getFastName(phone)
            ?.takeIf { CallerNameRules.isUsableCallerName(it, phone) }
        if (row == null) {
            return knownName?.let { CallerEntity(phone = phone, name = it, isContact = bookName != null) }
        }
        if (CallerNameRules.isUsableCallerName(row.name, phone) || knownName == null) return row
        if (bookName != null) {
            scope.launch(Dispatchers.IO) {
                try {
                    dao.markAsContact(row.phone, PhoneNumberNormalizer.normalize(row.phone), bookName)
                } catch (e: Exception) {
                    SafeLog.w(TAG, "The phonebook name could not be kept on the saved row: ${e.message}")
                }
            }
        }
        return row.copy(name = knownName, isContact = row.isContact || bookName != null)
    }

    /** Keeps the user's suggested name for [phone] and drops the old resolved answer. */
    fun rememberCallerNameForNumber(phone: String, name: String) {
        FastCacheManager.putFastName(phone, name)
        ContactLookupHelper.invalidateResolvedCaller(phone)
    }
}
