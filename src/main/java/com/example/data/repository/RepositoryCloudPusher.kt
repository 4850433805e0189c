/*
 * Bridges the sync layer's push contract to the app: each push call looks up the database from the
 * repository's context, passes context, database, repository and the pending list to the sync
 * service, and returns its outcome unchanged.
 */
package com.example.data.repository

import com.example.data.api.HostingerSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.data.sync.CloudPusher
import com.example.data.sync.PendingWork
import com.example.data.sync.PushOutcome

/**
 * App-layer implementation of [CloudPusher]. On each push it opens the
 * [WhoCallerDatabase] and hands the pending work, together with the
 * repository's context and the [UserPreferencesRepository] itself, to
 * [HostingerSyncService].
 */
internal class RepositoryCloudPusher(
    private val repository: UserPreferencesRepository
) : CloudPusher {
    override suspend fun push(list: List<PendingWork>): PushOutcome {
        val db = WhoCallerDatabase.getDatabase(repository.context)
        return HostingerSyncService.pushPendingWork(
            repository.context,
            db,
            repository,
            list
        )
    }
}
