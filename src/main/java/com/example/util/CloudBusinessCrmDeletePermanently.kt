/*
 * Sends a permanent-delete request for one normalized phone to the shared workspace and updates
 * local state from the outcome. It posts the phone, the account phone and the cached device id. On
 * acceptance it clears that phone's pending share before persisting the cache. Rejections and
 * unexpected exceptions both go through reportFailure with onError, and exceptions are reported as
 * offline.
 */
package com.example.util

import android.content.Context
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Requests a permanent remove from the shared book.
 */
internal class CloudBusinessCrmDeletePermanently(
    private val context: Context,
    private val onError: (String) -> Unit,
    private val norm: String
) {
    suspend fun run() {
        try {
            // With the shared workspace off, no request is sent and only a cache persist is
            // scheduled.
            if (!CloudBusinessCrmManager.sharedWorkspaceOn(context)) {
                CloudBusinessCrmManager.scheduleCachePersist(context)
                return
            }
            val reached = CloudBusinessCrmManager.resolveAccountPhone(context)

            val body = JSONObject().apply {
                put("phone", norm)
                put("userPhone", reached)
                put("deviceId", CloudBusinessCrmManager.cachedDeviceId)
            }
            val url = CloudBusinessCrmManager.PRIMARY_URL + "?action=delete_business_crm_contact"
            val answer = CloudBusinessCrmManager.executeHttpPost(url, body.toString())
            // A rejection leaves the pending share for norm untouched and turns answer.kind into
            // the reported message.
            if (answer.accepted) {
                CloudBusinessCrmManager.clearPendingShare(norm)
                CloudBusinessCrmManager.scheduleCachePersist(context)
            } else {
                CloudBusinessCrmManager.reportFailure(
                    context,
                    CrmSyncFailure(CloudBusinessCrmManager.deleteFailureMessage(answer.kind)),
                    onError
                )
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as an
            // offline failure.
            throw cancelled
        } catch (e: Exception) {
            SafeLog.e("CloudBusinessCrm", "deletePermanently could not be completed", e)
            CloudBusinessCrmManager.reportFailure(
                context,
                CrmSyncFailure(CloudBusinessCrmManager.deleteFailureMessage(CloudFailureKind.OFFLINE)),
                onError
            )
        }
    }
}
