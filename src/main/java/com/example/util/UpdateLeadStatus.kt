/*
 * Pushes one contact's lead flag and status to the shared workspace through the manager's HTTP
 * post. The written entity stays queued as a pending share whenever the push does not succeed.
 * When sharing is off, the entity is queued and the cache persisted. An accepted post clears the
 * queue entry and persists. A rejected post or a thrown exception queues the entity and reports a
 * message through onFailure.
 */
package com.example.util

import android.content.Context
import com.example.data.model.BusinessContactEntity
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Sends a contact's lead flag and status to the shared workspace, or queues it when sharing is off or fails. */
internal suspend fun updateLeadStatus(
    appContext: Context,
    normalizedPhone: String,
    leadStatus: String,
    isLead: Boolean,
    written: BusinessContactEntity,
    onFailure: (String) -> Unit,
) {
    try {
        // Sharing being off is not an error: the change is queued silently and onFailure is never
        // called.
        if (!CloudBusinessCrmManager.sharedWorkspaceOn(appContext)) {
            CloudBusinessCrmManager.markPendingShare(written)
            CloudBusinessCrmManager.scheduleCachePersist(appContext)
            return
        }
        val accountPhone = CloudBusinessCrmManager.resolveAccountPhone(appContext)
        val body = JSONObject().apply {
            put("phone", normalizedPhone)
            put("isLead", isLead)
            put("leadStatus", leadStatus)
            put("userPhone", accountPhone)
            put("deviceId", CloudBusinessCrmManager.cachedDeviceId)
        }
        val result = CloudBusinessCrmManager.executeHttpPost(
            "${CloudBusinessCrmManager.PRIMARY_URL}?action=update_business_crm_field",
            body.toString(),
        )
        // A rejection keeps the entity queued and picks the reported text from result.kind.
        if (result.accepted) {
            CloudBusinessCrmManager.clearPendingShare(normalizedPhone)
            CloudBusinessCrmManager.scheduleCachePersist(appContext)
        } else {
            CloudBusinessCrmManager.markPendingShare(written)
            val message = CloudBusinessCrmManager.updateFailureMessage(result.kind)
            CloudBusinessCrmManager.reportFailure(appContext, CrmSyncFailure(message), onFailure)
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being queued and reported as an
        // offline failure.
        throw cancellation
    } catch (unexpected: Exception) {
        SafeLog.e("CloudBusinessCrm", "updateLeadStatus could not be completed", unexpected)
        CloudBusinessCrmManager.markPendingShare(written)
        val message = CloudBusinessCrmManager.updateFailureMessage(CloudFailureKind.OFFLINE)
        CloudBusinessCrmManager.reportFailure(appContext, CrmSyncFailure(message), onFailure)
    }
}
