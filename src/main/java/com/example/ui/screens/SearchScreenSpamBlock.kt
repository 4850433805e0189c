/*
 * Stores the trimmed query as a caller entry flagged spam and blocked, and only after that insert
 * returns does it switch to the main thread to notify.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mark the query as spam/blocked in local DB and show a notification.
 */
class SearchScreenSpamBlock(
    private val db: WhoCallerDatabase,
    private val trimmedQuery: String,
    private val context: Context
) {
    suspend operator fun invoke() {
        // The spam count starts at one, and the name is a fixed label rather than one taken from
        // any lookup.
        val blockedEntry = CallerEntity(
            phone = trimmedQuery,
            name = "Blocked Caller",
            isSpam = true,
            spamCount = 1,
            isBlocked = true
        )
        db.callerDao().insertCaller(blockedEntry)
        withContext(Dispatchers.Main) {
            SearchScreenSpamToast(context, trimmedQuery).invoke()
        }
    }
}
