/*
 * Serves as a click action for a radar opportunity. The list state changes at once, the database
 * insert runs on a background coroutine, and the notice and CRM navigation follow without waiting
 * for it.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Removes the opportunity from the radar list, stores it as an enquiry and opens the CRM.
internal class LockOpportunityAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onOpenWorkCrm: () -> Unit,
    private val nearbyRadarOpportunities: MutableState<List<MarketplaceRequestItem>>,
    private val opp: MarketplaceRequestItem,
) : () -> Unit {
    override fun invoke() {
        var nearbyOpportunities by nearbyRadarOpportunities
        // Drops every entry that shares this request id, not just one.
        nearbyOpportunities = nearbyOpportunities.filter { it.requestId != opp.requestId }
        // Runs on IO, so the notice and onOpenWorkCrm below run before the insert completes.
        scope.launch(Dispatchers.IO) {
            // Passes the launched coroutine as the scope for opening the database.
            insertRadarEnquiry(context, opp, this)
        }
        TronConsoleNotifier.notify(context, "Locked! Marketplace enquiry added to WhoCaller Work CRM.")
        onOpenWorkCrm()
    }
}
