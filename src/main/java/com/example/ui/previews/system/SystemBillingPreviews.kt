/*
 * Builds one shared BillingCycleOverview sample and feeds it to both billing previews, so the
 * paywall and the lockout show the same overdue, locked, over-limit account. In the sample,
 * seatSubtotalInr 180 plus computeSubtotalInr 60 gives accruedAmountInr of 240, and
 * totalPayableInr 283.2 is 240 × 1.18. Each itemised line follows minutesUsed × ratePerMinInr, so
 * 120 × 0.5 gives subtotalInr of 60. The paywall preview adds an invoice history on top of the
 * sample, while the lock preview uses the overview alone. Changing a field of the sample changes
 * both previews at once.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.OutstandingPaymentLockScreen
import com.example.ui.screens.UsagePaywallScreen
import com.example.util.ComputeBillingManager

/**
 * ─────────────────────────────  BILLING & PAYWALL STATES  ────────────────────────────────────
 *
 * Previews the monetisation surfaces that are shown over the whole app:
 *
 *   • [UsagePaywallScreen]            — the hard paywall for a tenant that is over quota / past-due,
 *     previewed on the **FAILED** (card-declined) posture.
 *
 *   • [OutstandingPaymentLockScreen]  — the full-screen lockout for past-due / frozen accounts. It
 *     renders from a [ComputeBillingManager.BillingCycleOverview]; a sample is hand-built below.
 */

// ─────────────────────────────────────────────────────────────────────────────────────────────
// Shared sample — a previewable [BillingCycleOverview] with itemised breakdown + projections.
// ─────────────────────────────────────────────────────────────────────────────────────────────

private val sampleBillingCycle = ComputeBillingManager.BillingCycleOverview(
	currency = "INR",
	currencySymbol = "₹",
	cycleStartDate = 1_761_792_000_000L,
	cycleEndDate = 1_764_384_000_000L,
	cycleStatus = "OVERDUE",
	isLocked = true,
	isOverdue = true,
	isUsageLimitReached = true,
	isFiguresRefreshed = true,
	usageLimitInr = 500.0,
	accruedAmountInr = 240.0,
	seatSubtotalInr = 180.0,
	computeSubtotalInr = 60.0,
	outstandingAmountInr = 240.0,
	totalPayableInr = 283.2,
	totalComputeMinutes = 240,
	serviceCount = 2,
	itemizedBreakdown = listOf(
		ComputeBillingManager.ItemizedBreakdown(
			featureTag = "FAMILY_SHIELD_LIVE_GPS", minutesUsed = 120, ratePerMinInr = 0.5,
			ratePerHourInr = 30.0, subtotalInr = 60.0, sessionsCount = 3, ratePublished = true,
		),
		ComputeBillingManager.ItemizedBreakdown(
			featureTag = "STAFF_MEMBER_SEAT", minutesUsed = 120, ratePerMinInr = 0.5,
			ratePerHourInr = 30.0, subtotalInr = 60.0, sessionsCount = 4, ratePublished = true,
		),
	),
	realtimeProjections = ComputeBillingManager.RealtimeProjections(hourlyBurnRateInr = 0.02),
	burnRatePerDayInr = 1.0,
	projectedPeriodTotalInr = 360.0,
)

// ─────────────────────── 32 · Usage Paywall (Hard Quota / Dunning) ───────────────────────────

@Preview(name = "32 · Usage Paywall (Hard Quota / Dunning)", showBackground = true)
@Composable
fun UsagePaywallScreenPreview() = PreviewTheme {
	// The invoice history leads with the FAILED statement; no loading flag or error is passed.
	// The rows are listed newest first.
	UsagePaywallScreen(
		onBack = {},
		onRefresh = {},
		overview = sampleBillingCycle.copy(
			pastInvoices = listOf(
				ComputeBillingManager.BillingInvoice("inv_0044", "FAILED", 318.4, "10 Apr 2026", statementUrl = "https://mercurypay.example/i/44"),
				ComputeBillingManager.BillingInvoice("inv_0041", "PAID", 384.0, "10 Jan 2026", statementUrl = "https://mercurypay.example/i/41"),
				ComputeBillingManager.BillingInvoice("inv_0039", "PAID", 351.6, "10 Oct 2025", statementUrl = "https://mercurypay.example/i/39"),
			),
		),
		isLoading = false,
		error = null,
	)
}

// ─────────────────────────── 50 · Outstanding Payment Lock ───────────────────────────────────

@Preview(name = "50 · Outstanding Payment Lock", showBackground = true)
@Composable
fun OutstandingPaymentLockScreenPreview() = PreviewTheme {
	// Receives the same sample, in which isLocked, isOverdue and isUsageLimitReached are all true.
	OutstandingPaymentLockScreen(overview = sampleBillingCycle)
}

/*
 * Holds two composable lambdas that draw billing screens: the lock screen reads shared sample
 * data, and the paywall gets only an empty callback.
 */
internal object ComposableSingletonsSystemBillingPreviewsKt {
  internal val `lambda$278744361`: @Composable () -> Unit = {
    UsagePaywallScreen({});
  }
  internal val `lambda$924550511`: @Composable () -> Unit = {
    OutstandingPaymentLockScreen(sampleBillingCycle);
  }
}
