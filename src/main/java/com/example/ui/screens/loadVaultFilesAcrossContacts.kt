/*
 * Suspends while ContactDocumentVaultManager gathers vault files across every contact into one
 * result.
 */
package com.example.ui.screens

import android.content.Context

import com.example.util.ContactDocumentVaultManager

private suspend fun loadVaultFilesAcrossContacts(context: Context) = ContactDocumentVaultManager.getAllVaultFilesAcrossContacts(context)
