/*
 * Renders the marketplace request at a given index as a provider opportunity card. Its click
 * handler is built from the shared coroutine scope, context, CRM callback and nearby-radar state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class MarketplaceItemContent(
    private val items: List<MarketplaceRequestItem>,
    private val onOpenWorkCrm: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val nearbyRadarOpportunities: MutableState<List<MarketplaceRequestItem>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]

        // Remembered so the same handler is reused across recompositions until the item, scope,
        // context or CRM callback changes.
        val onInsightClick = remember(item, coroutineScope, context, onOpenWorkCrm) {
            LockOpportunityAction(
                coroutineScope,
                context,
                onOpenWorkCrm,
                nearbyRadarOpportunities,
                item
            )
        }

        ProviderOpportunityCard(
            request = item,
            onClick = onInsightClick
        )
    }
}
