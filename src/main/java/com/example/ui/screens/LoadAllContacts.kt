/*
 * Reads all stored caller contacts and returns an empty list if the query throws.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity

private suspend fun loadAllContacts(db: WhoCallerDatabase): List<CallerEntity> =
    try {
        db.callerDao().getAllContactsList()
    } catch (e: Exception) {
        emptyList()
    }
