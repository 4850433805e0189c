/*
 * Pulls a caller from the cloud service and writes a merged copy into the local caller table. The
 * kept directory row is reported through the Ref holder passed in. The returned value is the
 * unmerged cloud record, or null when the cloud has none.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.api.HostingerSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the caller from the cloud, merges it into the local database, keeps the
 * directory review row and caches the name. Any failure after the fetch is logged
 * and the cloud caller is still returned.
 */
internal suspend fun lookupRemoteCaller(
    cleanDigits: String,
    context: Context,
    coroutineScope: CoroutineScope,
    ownLocalRow: CallerEntity?,
    keptRow: Ref.ObjectRef<CallerEntity?>
): CallerEntity? {
    // With no cloud record, nothing is written and keptRow is not touched.
    val cloudCaller = HostingerSyncService.getCallerFromCloud(cleanDigits) ?: return null
    try {
        val db = WhoCallerDatabase.getDatabase(context, coroutineScope)
        val mergedEntity = if (ownLocalRow != null) {
            // This check uses contains, so a name such as Unknown Caller keeps the local name.
            // Verification is OR-ed, so a verified local row stays verified.
            ownLocalRow.copy(
                name = if (cloudCaller.name.isNotBlank() && !cloudCaller.name.contains("Unknown", ignoreCase = true))
                    cloudCaller.name else ownLocalRow.name,
                isVerified = cloudCaller.isVerified || ownLocalRow.isVerified
            )
        } else {
            cloudCaller
        }
        db.callerDao().insertCaller(mergedEntity)
        // This runs only after the insert succeeds; if an earlier step throws, keptRow keeps its
        // previous value.
        keptRow.element = com.example.data.repository.DirectoryReviewKeeper.keep(context, coroutineScope, cleanDigits)
        if (cloudCaller.name.isNotBlank() && !cloudCaller.name.contains("Unknown", ignoreCase = true)) {
            com.example.util.FastCacheManager.putFastName(cloudCaller.phone, cloudCaller.name)
        }
    } catch (e: Exception) {
        com.example.util.SafeLog.w("CloudLookupResultDialog", "Something in this part did not work", e)
    }
    return cloudCaller
}
