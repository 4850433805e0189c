/*
 * Pushes a contact's last-contacted time to the cloud CRM and tracks whether the contact still
 * needs sharing. When the shared workspace is off or the POST fails, the contact is marked
 * pending. A successful POST clears that pending mark by normalized phone. Cache persistence is
 * scheduled only when the workspace is off or the POST succeeds.
 */
package com.example.util

import android.content.Context
import com.example.data.model.BusinessContactEntity
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun CloudBusinessCrmManager.updateLastContacted(
    appContext: Context,
    written: BusinessContactEntity,
    normalizedPhone: String,
    lastContactedTimestamp: Long,
    onError: ((String) -> Unit)?
) {
    try {
        if (!sharedWorkspaceOn(appContext)) {
            markPendingShare(written)
            // scheduleCachePersist suspends for about 1.5 seconds before writing, so this call
            // returns only after that delay.
            scheduleCachePersist(appContext)
            return
        }

        val userPhone = resolveAccountPhone(appContext)
        val bodyJson = JSONObject().apply {
            put("phone", normalizedPhone)
            put("lastContactedTimestamp", lastContactedTimestamp)
            put("userPhone", userPhone)
            put("deviceId", cachedDeviceId)
        }
        val url = "$PRIMARY_URL?action=update_business_crm_field"
        val outcome = executeHttpPost(url, bodyJson.toString())
        if (outcome.accepted) {
            clearPendingShare(normalizedPhone)
            scheduleCachePersist(appContext)
            return
        }
        markPendingShare(written)
        val failure = CrmSyncFailure(updateFailureMessage(outcome.kind))
        reportFailure(appContext, failure, onError)
    } catch (ce: CancellationException) {
        // Cancellation is rethrown without marking the contact pending.
        throw ce
    } catch (e: Exception) {
        SafeLog.e("CloudBusinessCrm", "updateLastContacted could not be completed", e)
        markPendingShare(written)
        val failure = CrmSyncFailure(updateFailureMessage(CloudFailureKind.OFFLINE))
        reportFailure(appContext, failure, onError)
    }
}
