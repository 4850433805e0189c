/*
 * Wraps the server name suggestion so any Exception is logged as a warning and swallowed, leaving
 * callers unaffected by network or server failures.
 */
package com.example.data.repository

import com.example.data.api.HostingerSyncService
import com.example.util.SafeLog

/** Sends a caller name suggestion to the server; failures are only logged. */
internal suspend fun WhoCallerRepository.suggestCallerNameSafely(phone: String, name: String) {
    try {
        HostingerSyncService.suggestCallerName(phone, name)
    } catch (e: Exception) {
        SafeLog.w("WhoCallerRepository", "Something in this part did not work", e)
    }
}
