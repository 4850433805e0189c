/*
 * Keeps the phone's copy of the block-list companies in step with the master once a week. A
 * unique periodic WorkManager job reads the master's list for every country the copy holds,
 * merges it in and records the run (its time and outcome) in the store.
 */
package com.example.util

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object BlockCompanySyncScheduler {
    private const val WORK_NAME = "block_company_weekly_sync"

    /** Rows asked of the master per country. */
    private const val ROWS_PER_COUNTRY = 500

    /** Arms the weekly sync; an already armed one is kept. */
    fun scheduleWeeklySync(context: Context) {
        val request = PeriodicWorkRequestBuilder<BlockCompanySyncWorker>(7, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** One sync run; returns the outcome it recorded. */
    internal suspend fun runSync(context: Context): String {
        BlockCompanyCatalogue.install(context)
        val store = BlockCompanyCatalogue.localStore() ?: return "NO_STORE"
        var merged = 0
        val outcome = try {
            for (country in store.countries()) {
                val companies = CloudCompanyMaster.search("", country, ROWS_PER_COUNTRY)
                store.mergeFromMaster(country, companies)
                store.markMasterChecked(country)
                merged += companies.size
            }
            "OK:$merged"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SafeLog.w("BlockCompanySync", "The weekly company sync did not finish: ${e.message}")
            "FAILED"
        }
        store.recordSyncRun(outcome)
        return outcome
    }
}

/** The WorkManager side of [BlockCompanySyncScheduler]: retries a failed run later. */
class BlockCompanySyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result =
        if (BlockCompanySyncScheduler.runSync(applicationContext).startsWith("OK")) Result.success() else Result.retry()
}
