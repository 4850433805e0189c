/*
 * Sends a suggested caller name to the sync service, then to the fast name cache, then into the
 * Compose state the dialog reads, so the dialog shows the new name without another lookup.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService
import com.example.data.model.CallerEntity
import com.example.util.FastCacheManager
import com.example.util.SafeLog
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends a user-typed name for [targetPhone] to the cloud, stores it in the fast
 * name cache and shows it in the dialog straight away.
 */
internal suspend fun suggestCloudCallerName(
    targetPhone: String,
    suggestedName: String,
    context: Context,
    cloudCaller: MutableState<CallerEntity?>
) {
    try {
        // If this call fails, the cache and the state are left unchanged, because the catch skips
        // every later step.
        HostingerSyncService.suggestCallerName(targetPhone, suggestedName).getOrThrow()
        FastCacheManager.putFastName(targetPhone, suggestedName)
        // Reflect locally so the dialog UX feels instantaneous
        val current = cloudCaller.value
        // With no caller loaded, a new entity is built from the phone and name; otherwise the
        // existing entity is copied with only its name replaced.
        cloudCaller.value = (current ?: CallerEntity(
            targetPhone,
            suggestedName
        )).copy(name = suggestedName)
        TronConsoleNotifier.notify(context, "✅ Name suggested & updated live!")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any failure is logged and the user is told the name was not sent.
        SafeLog.w("CloudLookupResultDialog", "Something in this part did not work", e)
        TronConsoleNotifier.notify(context, "❌ Name suggestion failed. Please try again.")
    }
}
