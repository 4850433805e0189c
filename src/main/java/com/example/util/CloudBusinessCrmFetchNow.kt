/*
 * Fetches the shared business contact book, including deleted entries, and merges it into the
 * manager's state. It first caches a device id and the account phone, then sends the request. Only
 * a 2xx answer whose JSON has success true is merged. After a merge it stamps the fetch time,
 * publishes arrival and schedules a cache persist. Every path returns the manager's current
 * contacts value, not the raw response.
 */
package com.example.util

import android.content.Context
import com.example.data.model.BusinessContactEntity
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal class CloudBusinessCrmFetchNow(
    private val context: Context
) {
    suspend fun run(): List<BusinessContactEntity> {
        // Declared outside the try so that the catch can still build a failure message from the
        // last answer. It stays null if an exception is thrown before the request.
        var failureHint: CloudBusinessCrmManager.HttpAnswer? = null
        try {
            if (CloudBusinessCrmManager.cachedDeviceId.isBlank()) {
                CloudBusinessCrmManager.cachedDeviceId =
                    LicenseSecurityManager.getHardwareDeviceId(context)
            }
            val reached = CloudBusinessCrmManager.resolveAccountPhone(context)
            CloudBusinessCrmManager.cachedUserPhone = reached

            val body = JSONObject().apply {
                put("deviceId", CloudBusinessCrmManager.cachedDeviceId)
                put("userPhone", reached)
                put("includeDeleted", 1)
            }
            val url = CloudBusinessCrmManager.PRIMARY_URL + "?action=get_business_crm_contacts"
            val answer = CloudBusinessCrmManager.executeHttp(url, body.toString())
            failureHint = answer
            // A transport failure, a non-2xx code or a body that is not valid JSON each yield
            // null, which leads to the unavailable branch.
            val parsed = if (answer.failed || answer.code !in 200..299) null
            else runCatching { JSONObject(answer.body) }.getOrNull()

            return if (parsed?.optBoolean("success") == true) {
                val array = parsed.optJSONArray("contacts") ?: JSONArray()
                // Keyed by the normalized phone; contacts without a usable number are skipped
                val merged = LinkedHashMap<String, BusinessContactEntity>()
                for (i in 0 until array.length()) {
                    val contact = CloudBusinessCrmManager.parseEntity(array.getJSONObject(i))
                    val key = PhoneNumberNormalizer.normalize(contact.phone)
                    // Entries that share a normalized key overwrite each other but keep the first
                    // one's position. For example, two entries that normalize to the same number
                    // leave only the second, with its phone set to the normalized form.
                    if (key.isNotBlank()) merged[key] = contact.copy(phone = key)
                }
                CloudBusinessCrmManager.mergeSharedBook(context, merged)
                CloudBusinessCrmManager.lastFetchAtMillis = System.currentTimeMillis()
                CloudBusinessCrmManager.publishBookArrived()
                SafeLog.i("CloudBusinessCrm", "The shared workspace answered with ${merged.size} contacts")
                CloudBusinessCrmManager.scheduleCachePersist(context)
                CloudBusinessCrmManager._businessContacts.value
            } else {
                CloudBusinessCrmManager.publishBookUnavailable(
                    CloudBusinessCrmManager.readFailureMessage(failureHint)
                )
                SafeLog.w(
                    "CloudBusinessCrm",
                    if (failureHint.failed) "The shared workspace could not be reached"
                    else "The shared workspace did not answer with the list"
                )
                CloudBusinessCrmManager._businessContacts.value
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            SafeLog.e("CloudBusinessCrm", "fetchFromCloud failed", e)
            CloudBusinessCrmManager.publishBookUnavailable(
                CloudBusinessCrmManager.readFailureMessage(failureHint)
            )
            return CloudBusinessCrmManager._businessContacts.value
        }
    }
}
