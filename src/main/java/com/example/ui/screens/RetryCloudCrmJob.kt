/*
 * Suspending wrapper that runs CloudBusinessCrmManager's cloud refresh with the stored Context;
 * failures propagate.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.CloudBusinessCrmManager

private class RetryCloudCrmJob(
    private val context: Context
) {
    suspend fun refresh() {
        CloudBusinessCrmManager.refreshFromCloud(context)
    }
}
