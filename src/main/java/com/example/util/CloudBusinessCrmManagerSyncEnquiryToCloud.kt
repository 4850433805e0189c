/*
 * Uploads one enquiry as a JSON POST to the cloud CRM, but only when the shared workspace is on.
 * The device id is fetched once and then cached on the manager, and the enquiry phone is
 * normalized before it is sent. Rejected posts and thrown errors both become a CrmSyncFailure,
 * which goes to reportFailure together with the optional onError callback.
 */
package com.example.util

import android.content.Context
import com.example.data.model.EnquiryEntity
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun CloudBusinessCrmManager.syncEnquiryToCloud(
    context: Context,
    enquiry: EnquiryEntity,
    onError: ((String) -> Unit)?
) {
    try {
        if (!sharedWorkspaceOn(context)) return

        if (cachedDeviceId.isBlank()) cachedDeviceId = LicenseSecurityManager.getHardwareDeviceId(context)

        val userPhone = resolveAccountPhone(context)
        val normalizedEnquiryPhone = PhoneNumberNormalizer.normalize(enquiry.phone)
        val bodyJson = JSONObject().apply {
            put("enquiryNumber", enquiry.enquiryNumber)
            put("phone", normalizedEnquiryPhone)
            put("userPhone", userPhone)
            put("deviceId", cachedDeviceId)
            put("name", enquiry.name)
            put("company", enquiry.company)
            put("title", enquiry.title)
            put("requirement", enquiry.requirement)
            put("budget", enquiry.budget)
            put("status", enquiry.status)
            put("source", enquiry.source)
            put("quotationNumber", enquiry.quotationNumber)
            put("quotationAmount", enquiry.quotationAmount)
            put("quotationNotes", enquiry.quotationNotes)
            put("tags", enquiry.tags)
            put("createdAt", enquiry.createdAt)
            // isDeleted is sent as 1 or 0 rather than as a JSON boolean, alongside deletedAt.
            put("isDeleted", if (enquiry.isDeleted) 1 else 0)
            put("deletedAt", enquiry.deletedAt)
        }
        val url = "$PRIMARY_URL?action=save_business_enquiry"
        val outcome = executeHttpPost(url, bodyJson.toString())
        if (outcome.accepted) {
            return
        }
        val failure = CrmSyncFailure(enquiryFailureMessage(outcome.kind))
        reportFailure(context, failure, onError)
    } catch (ce: CancellationException) {
        // This is rethrown ahead of the generic catch so that a cancelled coroutine is not
        // reported as an offline failure.
        throw ce
    } catch (e: Exception) {
        SafeLog.e("CloudBusinessCrm", "syncEnquiryToCloud error", e)
        // Any thrown error is reported as OFFLINE, whatever its real cause.
        val failure = CrmSyncFailure(enquiryFailureMessage(CloudFailureKind.OFFLINE))
        reportFailure(context, failure, onError)
    }
}
