/*
 * Asks the shared-workspace server to restore a business contact from its recycle bin. The contact
 * stays marked as pending share whenever the request is skipped, rejected or fails. When the
 * shared workspace is off, the function only marks the contact and persists the cache. On
 * acceptance it clears the pending mark keyed by norm.
 */
package com.example.util

import android.content.Context
import com.example.data.model.BusinessContactEntity
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun CloudBusinessCrmManager.restoreFromRecycleBin(
    context: Context,
    updated: BusinessContactEntity,
    onError: (String) -> Unit,
    norm: String
) {
    try {
        if (!sharedWorkspaceOn(context)) {
            markPendingShare(updated)
            scheduleCachePersist(context)
            return
        }
        val accountPhone = resolveAccountPhone(context)
        val body = JSONObject().apply {
            put("phone", norm)
            put("userPhone", accountPhone)
            put("deviceId", cachedDeviceId)
        }.toString()
        val outcome = executeHttpPost(
            "$PRIMARY_URL?action=restore_business_crm_from_recycle",
            body
        )
        if (outcome.accepted) {
            clearPendingShare(norm)
            scheduleCachePersist(context)
        } else {
            markPendingShare(updated)
            reportFailure(
                context,
                CrmSyncFailure(restoreFailureMessage(outcome.kind)),
                onError
            )
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting a failure.
        throw cancelled
    } catch (e: Exception) {
        SafeLog.e("CloudBusinessCrm", "restoreFromRecycleBin could not be completed", e)
        markPendingShare(updated)
        // Any other exception is reported as an offline failure.
        reportFailure(
            context,
            CrmSyncFailure(restoreFailureMessage(CloudFailureKind.OFFLINE)),
            onError
        )
    }
}
