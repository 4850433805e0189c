/*
 * Looks up a query in the cloud directory and reports the outcome through the passed states and
 * callback. On a hit it charges and records one lookup, overlays a kept directory rating, and then
 * opens the result through onCallerClick. On a null result it sets the not-found message; on any
 * other exception it sets a lookup-failed message, and cancellation is passed on.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.api.HostingerSyncService
import com.example.data.model.CallerEntity
import com.example.util.FeatureUsageTracker
import com.example.util.OneShotAction

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun cloudLookup(
    trimmedQuery: String,
    context: Context,
    scope: CoroutineScope,
    onCallerClick: (CallerEntity) -> Unit,
    isCloudSearching: MutableState<Boolean>,
    cloudSearchError: MutableState<String>
) {
    try {
                        val foundEntity = HostingerSyncService.getCallerFromCloud(trimmedQuery)
                        // The flag is cleared before any later step, so searching ends even if
                        // charging or the callback throws.
                        isCloudSearching.value = false
                        if (foundEntity != null) {
                            FeatureUsageTracker.chargeAction(
                                context = context,
                                featureTag = "WHOIS_REPUTATION_LOOKUP",
                                actionCount = 1,
                                remarks = "Deep lookup for $trimmedQuery"
                            )
                            OneShotAction.noteCharge(
                                context = context,
                                featureTag = "WHOIS_REPUTATION_LOOKUP",
                                actionCount = 1,
                                actionNoun = "Deep lookup done",
                                remarks = "Deep lookup for $trimmedQuery"
                            )
                            // A kept directory entry supplies the rating shown for the cloud result.
                            val keptEntity = com.example.data.repository.DirectoryReviewKeeper.keep(
                                context, scope, trimmedQuery)
                            // Only rating and ratingsCount come from the kept entry: a cloud
                            // entity rated 2 with 5 ratings and a kept one rated 4 with 12 is
                            // shown as 4 with 12.
                            val directoryEntity = if (keptEntity != null) {
                                foundEntity.copy(
                                    rating = keptEntity.rating,
                                    ratingsCount = keptEntity.ratingsCount
                                )
                            } else {
                                foundEntity
                            }
                            onCallerClick(directoryEntity)
                        } else {
                            cloudSearchError.value = "Number data not found in cloud directory"
                        }
    } catch (e: CancellationException) {
                        isCloudSearching.value = false
                        throw e
    } catch (e: Exception) {
                        // This is also reached when a step after a hit throws, so it reports a
                        // failed lookup rather than a missing number.
                        isCloudSearching.value = false
                        cloudSearchError.value = "Cloud lookup failed"
    }
}
