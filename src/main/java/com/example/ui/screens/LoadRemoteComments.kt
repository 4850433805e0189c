/*
 * Fetches a phone number's comments from the cloud sync service and gives an empty list whenever
 * the fetch throws.
 */
package com.example.ui.screens

import com.example.data.api.HostingerSyncService
import com.example.data.model.PhoneCommentEntity

suspend fun loadRemoteComments(effectivePhone: String): List<PhoneCommentEntity> {
    return try {
        HostingerSyncService.getCommentsFromCloud(effectivePhone)
    } catch (e: Exception) {
        emptyList()
    }
}
