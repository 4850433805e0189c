/*
 * Restores only the profile part of a cloud backup by passing PROFILE scope to restoreFromCloud
 * and returning its Result unchanged.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository

suspend fun restoreProfileDetails(
    context: Context,
    database: WhoCallerDatabase,
    repository: UserPreferencesRepository
): Result<RestoreSummary> =
    LocalProfileBackupManager.restoreFromCloud(
        context,
        database,
        repository,
        scope = LocalProfileBackupManager.RestoreScope.PROFILE
    )
