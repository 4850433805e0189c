/*
 * Saves a business contact to the shared-workspace server in the background and reports the result
 * to optional completion and error callbacks. When the shared workspace is off, it marks the
 * contact as pending share, persists the cache and still reports success. A rejected or failed
 * request also marks the contact pending and reports false. Acceptance clears the mark keyed by
 * norm.
 */
package com.example.util

import android.content.Context
import com.example.data.model.BusinessContactEntity
import java.util.concurrent.CancellationException

/**
 * Background write job of saveContact.
 */
suspend fun CloudBusinessCrmManager.writeContactJob(
    context: Context,
    canonical: BusinessContactEntity,
    onComplete: ((Boolean) -> Unit)?,
    onError: ((String) -> Unit)?,
    norm: String
) {
    try {
        // The device id is filled before the workspace check, so it is cached even when sharing is
        // off.
        if (cachedDeviceId.isBlank()) {
            cachedDeviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        }
        if (!sharedWorkspaceOn(context)) {
            markPendingShare(canonical)
            scheduleCachePersist(context)
            notifyCompletion(onComplete, true)
            return
        }
        val accountPhone = resolveAccountPhone(context)
        cachedUserPhone = accountPhone
        val body = entityToJson(canonical, accountPhone, cachedDeviceId).toString()
        val outcome = executeHttpPost(
            "$PRIMARY_URL?action=save_business_crm_contact",
            body
        )
        if (outcome.accepted) {
            clearPendingShare(norm)
            scheduleCachePersist(context)
            notifyCompletion(onComplete, true)
        } else {
            markPendingShare(canonical)
            reportFailure(
                context,
                CrmSyncFailure(saveFailureMessage(outcome.kind)),
                onError
            )
            notifyCompletion(onComplete, false)
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown and no callback runs.
        throw cancelled
    } catch (e: Exception) {
        SafeLog.e("CloudBusinessCrm", "saveContact could not be saved", e)
        markPendingShare(canonical)
        // Any other exception is reported as offline.
        reportFailure(
            context,
            CrmSyncFailure(saveFailureMessage(CloudFailureKind.OFFLINE)),
            onError
        )
        notifyCompletion(onComplete, false)
    }
}
