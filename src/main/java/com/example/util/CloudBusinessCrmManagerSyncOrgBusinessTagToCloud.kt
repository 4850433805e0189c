/*
 * Posts an organisation business tag and its colour to the cloud CRM when the shared workspace is
 * on. The response is not inspected and errors are only logged, so callers never see a failure.
 */
package com.example.util

import android.content.Context
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CloudBusinessCrmManager.syncOrgBusinessTagToCloud(
    context: Context,
    cleanTag: String,
    colorHex: String
) {
    try {
        if (!sharedWorkspaceOn(context)) return
        
        if (cachedDeviceId.isBlank()) cachedDeviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        
        val userPhone = resolveAccountPhone(context)
        val bodyJson = JSONObject().apply {
            put("tag", cleanTag)
            // A blank colour is replaced by a fixed default hex.
            put("colorHex", colorHex.ifBlank { "#10B981" })
            put("userPhone", userPhone)
            put("deviceId", cachedDeviceId)
        }
        val url = "$PRIMARY_URL?action=save_org_business_tag"
        executeHttpPost(url, bodyJson.toString())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SafeLog.e("CloudBusinessCrm", "syncOrgBusinessTagToCloud error", e)
    }
}
