/*
 * Suspends and returns whether ContactDocumentVaultManager reports the cloud sync add-on active
 * for this context.
 */
package com.example.ui.screens

import android.content.Context

import com.example.util.ContactDocumentVaultManager

private suspend fun isCloudSyncAddOnActiveAsync(context: Context): Boolean =
    ContactDocumentVaultManager.isCloudSyncAddOnActive(context)
