/*
 * Rebuilds the in-memory contact cache from restored contacts, keyed by normalized phone. It then
 * refreshes the flows, shares the rows when the shared workspace is on, and schedules a persist of
 * the cache. The two try blocks are separate, so a failure while filling the cache skips
 * persisting, while a failure in the persist call is only logged.
 */
package com.example.util

import android.content.Context
import com.example.data.model.BusinessContactEntity
import com.example.util.CloudBusinessCrmManager.contactsCache
import com.example.util.CloudBusinessCrmManager.refreshFlows
import com.example.util.CloudBusinessCrmManager.scheduleCachePersist
import com.example.util.CloudBusinessCrmManager.shareRows
import com.example.util.CloudBusinessCrmManager.sharedWorkspaceOn

internal suspend fun onLocalBookRestored(contacts: List<BusinessContactEntity>, context: Context) {
    // Filling the caches and pushing to the cloud is best-effort; failures are
    // only logged.
    try {
        val normalized = contacts.mapNotNull { contact ->
            val phone = PhoneNumberNormalizer.normalize(contact.phone)
            // Contacts whose phone normalizes to blank are dropped from both the cache and the
            // rows that are shared.
            if (phone.isBlank()) return@mapNotNull null
            val row = contact.copy(phone = phone)
            contactsCache[phone] = row
            row
        }
        refreshFlows()
        // In shared mode the restored rows are also pushed to the team's book.
        if (sharedWorkspaceOn(context)) {
            shareRows(context, normalized)
        }
    } catch (e: Exception) {
        SafeLog.w("CloudBusinessCrm", "The restored book could not be brought up to date: ${e.javaClass.simpleName}")
        // Returning here skips scheduleCachePersist, so nothing is persisted after a failed fill.
        return
    }

    try {
        scheduleCachePersist(context)
    } catch (e: Exception) {
        SafeLog.w("CloudBusinessCrm", "The restored book could not be brought up to date: ${e.javaClass.simpleName}")
    }
}
