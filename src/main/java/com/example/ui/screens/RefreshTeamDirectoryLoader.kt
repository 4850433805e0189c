/*
 * Refreshes the staff directory cache through refreshStaffDirectory, using the staff device DAO
 * and the session's phone and token. Any exception is caught and becomes an on-screen error notice
 * instead of reaching the calling coroutine.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.api.StaffSyncService
import com.example.data.dao.StaffDeviceDao
import com.example.data.db.WhoCallerDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshTeamDirectoryLoader(
    private val db: WhoCallerDatabase,
    private val context: Context,
    private val sessionAccountPhone: String,
    private val sessionAccountToken: String,
    private val staffDirectoryCache: StaffDirectoryCache
) {
    suspend fun load() {
        try {
            refreshStaffDirectory(
                db.staffDeviceDao(),
                context,
                sessionAccountPhone,
                sessionAccountToken,
                staffDirectoryCache
            )
        } catch (e: Exception) {
            // The notice is shown on the main dispatcher, whatever dispatcher load runs on.
            withContext(Dispatchers.Main) {
                RefreshTeamDirectoryErrorNotice(context).show()
            }
        }
    }
}

/**
 * Fetches the team's devices under [parentPhone] into the local staff table, unless [cache] says
 * this phone's directory was fetched within the last minute. A failed fetch throws, so the loader
 * shows its notice.
 */
private suspend fun refreshStaffDirectory(
    dao: StaffDeviceDao,
    context: Context,
    parentPhone: String,
    sessionToken: String,
    cache: StaffDirectoryCache,
) {
    if (parentPhone.isBlank() || cache.isFresh(parentPhone)) return
    val devices = StaffSyncService.getParentStaffDevices(parentPhone, sessionToken).getOrThrow()
    dao.insertStaffDevices(devices)
    cache.markFetched(parentPhone)
}
