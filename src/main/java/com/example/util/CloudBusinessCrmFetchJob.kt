/*
 * Runs one cloud fetch of business contacts and returns the resulting list.
 */
package com.example.util

import android.content.Context
import com.example.data.model.BusinessContactEntity

internal class CloudBusinessCrmFetchJob(
    private val context: Context
) {
    suspend fun run(): List<BusinessContactEntity> =
        CloudBusinessCrmManager.fetchFromCloudNow(context)
}
