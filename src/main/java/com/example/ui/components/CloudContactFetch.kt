/*
 * Fetches a caller's cloud record, checks that it belongs to the subject number, and publishes it
 * through Compose states passed in by the caller. The lookup flag is cleared on success and on
 * failure. The displayed caller is replaced only by a matching record. The name field is prefilled
 * only from a usable name, and each outcome posts a console notice.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.api.HostingerSyncService
import com.example.data.model.CallerEntity
import com.example.data.repository.DirectoryReviewKeeper
import com.example.util.CallerNameRules
import com.example.util.FeatureUsageTracker

import kotlinx.coroutines.CoroutineScope

/** Fetches a caller record from the cloud and shows it if it matches the subject number. */
suspend fun fetchCloudContact(
    context: Context,
    caller: CallerEntity,
    scope: CoroutineScope,
    isCloudLookingUp: MutableState<Boolean>,
    subjectPhone: String,
    currentDisplayCaller: MutableState<CallerEntity>,
    suggestedNameInput: MutableState<String>
) {
    try {
        // The action is charged before the fetch, so it is counted even when the fetch then
        // throws.
        FeatureUsageTracker.chargeAction(context, "WHOIS_REPUTATION_LOOKUP", 1, "Caller Profile Cloud Fetch for ${caller.phone}")
        val cloudEntity = HostingerSyncService.getCallerFromCloud(caller.phone)
        isCloudLookingUp.value = false
        // Accept a cloud record only if it answers for the subject number.
        val safeCloud = cloudEntity?.takeIf { CallerNameRules.rowAnswersForNumber(it.phone, subjectPhone) }
        if (safeCloud != null) {
            // A kept directory row for the same number supplies the rating shown with the cloud record.
            val kept = DirectoryReviewKeeper.keep(context, scope, caller.phone)
            // The kept row is also checked against the subject number, so a rating from another
            // number never lands on this record.
            val keptLockedRating = kept?.takeIf {
                CallerNameRules.rowAnswersForNumber(it.phone, subjectPhone)
            }
            val finalEntity = if (keptLockedRating != null) {
                safeCloud.copy(rating = keptLockedRating.rating, ratingsCount = keptLockedRating.ratingsCount)
            } else {
                safeCloud
            }
            currentDisplayCaller.value = finalEntity
            // A blank name, or one containing "Unknown" in any case such as "unknown caller",
            // leaves the suggested name unchanged.
            if (safeCloud.name.isNotBlank() && !safeCloud.name.contains("Unknown", ignoreCase = true)) {
                suggestedNameInput.value = safeCloud.name
            }
            TronConsoleNotifier.notify(context, "✅ Cloud contact fetched: ${safeCloud.name.ifBlank { safeCloud.phone }}")
        } else {
            TronConsoleNotifier.notify(context, "ℹ️ No online cloud record found")
        }
    } catch (e: Exception) {
        isCloudLookingUp.value = false
        TronConsoleNotifier.notify(context, "Cloud fetch failed")
    }
}
