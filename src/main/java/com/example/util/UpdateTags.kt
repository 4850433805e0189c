/*
 * Sends one contact's tags string to the shared workspace, using the same field-update action,
 * account phone and cached device id as the lead status update. The written entity stays queued as
 * a pending share unless the post is accepted. Only a rejected post or a thrown exception reaches
 * onFailure, while sharing being off just queues the entity and persists the cache.
 */
package com.example.util

import android.content.Context
import com.example.data.model.BusinessContactEntity
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Sends a contact's tags to the shared workspace, or queues them when sharing is off or fails. */
internal suspend fun updateTags(
    appContext: Context,
    normalizedPhone: String,
    tags: String,
    written: BusinessContactEntity,
    onFailure: (String) -> Unit,
) {
    try {
        if (!CloudBusinessCrmManager.sharedWorkspaceOn(appContext)) {
            CloudBusinessCrmManager.markPendingShare(written)
            CloudBusinessCrmManager.scheduleCachePersist(appContext)
            return
        }
        val accountPhone = CloudBusinessCrmManager.resolveAccountPhone(appContext)
        val body = JSONObject().apply {
            put("phone", normalizedPhone)
            put("tags", tags)
            put("userPhone", accountPhone)
            put("deviceId", CloudBusinessCrmManager.cachedDeviceId)
        }
        val result = CloudBusinessCrmManager.executeHttpPost(
            "${CloudBusinessCrmManager.PRIMARY_URL}?action=update_business_crm_field",
            body.toString(),
        )
        // Acceptance clears the pending entry keyed by normalizedPhone and then persists the
        // cache.
        if (result.accepted) {
            CloudBusinessCrmManager.clearPendingShare(normalizedPhone)
            CloudBusinessCrmManager.scheduleCachePersist(appContext)
        } else {
            CloudBusinessCrmManager.markPendingShare(written)
            val message = CloudBusinessCrmManager.updateFailureMessage(result.kind)
            CloudBusinessCrmManager.reportFailure(appContext, CrmSyncFailure(message), onFailure)
        }
    } catch (cancellation: CancellationException) {
        // Cancellation must escape; otherwise a cancelled coroutine would queue the tags and
        // report a failure.
        throw cancellation
    } catch (unexpected: Exception) {
        SafeLog.e("CloudBusinessCrm", "updateTags could not be completed", unexpected)
        CloudBusinessCrmManager.markPendingShare(written)
        // Unexpected exceptions are reported as OFFLINE, whatever their cause.
        val message = CloudBusinessCrmManager.updateFailureMessage(CloudFailureKind.OFFLINE)
        CloudBusinessCrmManager.reportFailure(appContext, CrmSyncFailure(message), onFailure)
    }
}
