/*
 * Purges recycled items from the cloud CRM and the local enquiry store, then removes duplicate
 * networking contacts. Any exception stops the remaining steps and is logged.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.util.CloudBusinessCrmManager
import com.example.util.SafeLog

internal suspend fun purgeRecycledItems(
    now: Long,
    context: Context,
    db: WhoCallerDatabase
) {
    try {
        // The retention window is 60 days, or 5,184,000,000 ms, before now.
        val retentionCutoff = now - 60L * 24L * 60L * 60L * 1000L
        CloudBusinessCrmManager.purgeExpiredRecycledItems(context, retentionCutoff)
        db.enquiryDao().purgeExpiredRecycledItems(retentionCutoff)
        db.networkingDao().removeDuplicateNetworkingContacts()
    } catch (e: Exception) { SafeLog.w("BusinessScreen", "Something in this screen did not work", e) }
}
