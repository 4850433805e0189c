/*
 * Runs the Supabase contact restore on the caller's dispatcher, then switches to Main so
 * showRestoreResult can show its popup.
 */
package com.example

import android.content.Context
import com.example.data.sync.SupabasePhonebookSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun restoreContactBook(context: Context) {
    val res = SupabasePhonebookSyncManager.restoreContactBookFromSupabase(context)
    withContext(Dispatchers.Main) {
        showRestoreResult(res, context)
    }
}
