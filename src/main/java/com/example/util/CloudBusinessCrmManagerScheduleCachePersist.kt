/*
 * Delays 1.5 seconds, then persists cached contacts, turning any persist failure into a logged
 * warning.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun CloudBusinessCrmManager.scheduleCachePersist(appContext: Context) {
    delay(1500L)
    try {
        persistCachedContacts(appContext)
    } catch (e: Exception) {
        SafeLog.w("CloudBusinessCrm", "CRM cache persist failed: ${e.message}")
    }
}
