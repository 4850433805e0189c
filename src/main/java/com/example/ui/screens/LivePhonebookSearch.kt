/*
 * Searches the phone's own contacts for the query by passing it with 20 to
 * ContactLookupHelper.searchLivePhonebook, giving an empty list if that fails.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.CallerEntity
import com.example.util.ContactLookupHelper
import com.example.util.SafeLog
import java.util.concurrent.CancellationException

private class LivePhonebookSearch(
    private val context: Context,
    private val query: String
) {
    suspend fun search(): List<CallerEntity> = try {
        ContactLookupHelper.searchLivePhonebook(context, query, 20)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        SafeLog.w("ContactsScreen", "The phone's own book could not be searched: ${t.javaClass.simpleName}")
        emptyList()
    }
}
