/*
 * Passes the contact list unchanged to FastCacheManager.updateContacts and does nothing else.
 */
package com.example.data.repository

import com.example.data.model.CallerEntity
import com.example.util.FastCacheManager

private suspend fun updateContactsCache(contacts: List<CallerEntity>) {
    FastCacheManager.updateContacts(contacts)
}
