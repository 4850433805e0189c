/*
 * Draws one rate-card row per index from feature metadata paired with a live per-minute rate, and
 * adds a small gap after each row. The feature tag is normalised first, so the period-usage lookup
 * and the published action-rate lookup use the same key form.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.util.ComputeBillingManager
import com.example.util.FeatureUsageTracker
import com.example.util.UnifiedBillingEngine

/**
 * One row in the rate card. Uses the per-minute rate recorded for the
 * tag in this period when it is above zero, otherwise the live rate, and
 * also shows the published per-action rate. Rows with neither price get
 * an explicit "no price yet" label.
 */
class RateCardItemContent(
    private val items: List<Triple<FeatureUsageTracker.FeatureMetadata, Double, String>>,
    private val periodUsageByTag: Map<String, ComputeBillingManager.ItemizedBreakdown>,
    private val cycle: ComputeBillingManager.BillingCycleOverview,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Only the first two parts of the triple are read; the string part is ignored here.
        val (meta, liveRateInr) = items[index]
        val tag = UnifiedBillingEngine.normalizeTag(meta.tag)
        // A missing entry or a rate of zero or less falls back to the live rate: measured 0.0 with
        // live 2.5 gives 2.5.
        val measuredRateInr = periodUsageByTag[tag]?.ratePerMinInr?.takeIf { it > 0.0 } ?: liveRateInr
        val publishedActionRateInr = publishedActionRateInr(tag)
        RateCardRow(
            icon = meta.icon,
            displayName = meta.title,
            category = meta.category,
            description = meta.description,
            price = formatPublishedUnitPrice(
                measuredRateInr = measuredRateInr,
                actionRateInr = publishedActionRateInr,
                currencySymbol = cycle.currencySymbol,
            ),
            how = when {
                // When both rates are positive, the per-minute wording wins because it is checked
                // first.
                measuredRateInr > 0.0 -> "Charged for every minute it stays switched on"
                publishedActionRateInr > 0.0 -> "Charged every time you use it"
                else -> "Your account has no price for this service yet"
            },
        )
        Spacer(Modifier.height(6.dp))
    }
}
