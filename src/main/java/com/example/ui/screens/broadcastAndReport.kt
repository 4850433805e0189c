/*
 * Runs a bulk send to the given recipients, then switches to the main thread to clear
 * isBroadcasting and post a summary. Progress is published through broadcastProgressFlow while
 * runBulkBroadcast works. The flag is cleared only after that call returns, so the UI stays in
 * broadcasting mode for the whole run.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.model.TemplateChannel
import com.example.ui.components.TronConsoleNotifier
import com.example.util.EmailMarketingService
import com.example.util.WhatsAppCloudApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/** Runs a bulk campaign, then clears the broadcasting flag and reports the outcome via the Tron notifier. */
internal suspend fun broadcastAndReport(
    recipients: List<BusinessContactEntity>,
    waApiService: WhatsAppCloudApiService,
    emailApiService: EmailMarketingService,
    db: WhoCallerDatabase,
    context: Context,
    broadcastProgressFlow: MutableStateFlow<BroadcastProgress>,
    selectedChannel: MutableState<TemplateChannel>,
    customMessageBody: MutableState<String>,
    customEmailSubject: MutableState<String>,
    isBroadcasting: MutableState<Boolean>
) {
    // Channel, body and subject are read once here, so edits to those states during the run do not
    // change this campaign.
    val outcome = runBulkBroadcast(
        recipients,
        selectedChannel.value,
        customMessageBody.value,
        customEmailSubject.value,
        waApiService,
        emailApiService,
        db,
        context,
        broadcastProgressFlow
    )
    // UI state and the notifier are touched on the main thread.
    withContext(Dispatchers.Main) {
        isBroadcasting.value = false
        // The summary text is built from the sent, failed and skipped counts on the returned
        // outcome.
        TronConsoleNotifier.notify(
            context,
            "[DONE] Bulk Campaign Completed (${outcome.sent} sent, ${outcome.failed} failed, ${outcome.skipped} skipped)!"
        )
    }
}
