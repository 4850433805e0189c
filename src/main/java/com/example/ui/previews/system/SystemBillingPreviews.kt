/*
 * Builds one shared BillingCycleOverview sample and feeds it to both billing previews, so the
 * paywall and the lockout show the same overdue, frozen, suspended account. In the sample,
 * staffCharges 180 plus guardianCharges 60 gives the subtotal and accruedCharges of 240, and
 * estimatedCharges 283.2 is 240 × 1.18. Each itemised line follows quantity × blendedDailyRate, so
 * 120 × 0.5 gives computedCharges of 60. The paywall preview adds a subscription status, an
 * invoice history and a link status on top of the sample, while the lock preview uses the overview
 * alone. Changing a field of the sample changes both previews at once.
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
// Shared sample — a previewable [BillingCycleOverview] with non-null itemised breakdown + projections.
// ─────────────────────────────────────────────────────────────────────────────────────────────

private val sampleBillingCycle = ComputeBillingManager.BillingCycleOverview(
	deviceId = "preview-device",
	currencyCode = "INR",
	currencySymbol = "₹",
	cycleStartMs = 1_761_792_000_000L,
	cycleEndMs = 1_764_384_000_000L,
	status = "OVERDUE",
	isFrozen = true,
	isPastDue = true,
	minimumKeptAliveAmount = 500.0,
	accessSuspended = true,
	suppressFamilyShieldUpgrade = true,
	plannedUsersCount = 240,
	calculationMethod = "CONTINUOUS_SERVICE",
	billingPeriodMonths = 4.0,
	totalStaffCount = 2,
	totalGuardianCount = 2,
	staffStatusDues = 500.0,
	guardianStatusDues = 400.0,
	accruedCharges = 240.0,
	staffCharges = 180.0,
	guardianCharges = 60.0,
	subtotal = 240.0,
	estimatedCharges = 283.2,
	dueDateMs = 1_764_384_000_000L,
	itemizedBreakdownDynamic = listOf(
		ComputeBillingManager.ItemizedBreakdown(
			identifier = "FAMILY_SHIELD_LIVE_GPS", quantity = 120, blendedDailyRate = 0.5,
			computedCharges = 60.0, volumeTier = 3, displayLabel = "Family Shield",
			policyRate = 2.0, dailyLimit = 120, consumedUnits = 60.0, remainingUnits = 30.0,
			consumptionPercentage = 0.5,
		),
		ComputeBillingManager.ItemizedBreakdown(
			identifier = "STAFF_MEMBER_SEAT", quantity = 120, blendedDailyRate = 0.5,
			computedCharges = 60.0, volumeTier = 4, displayLabel = "Staff Member Seat",
			policyRate = 2.0, dailyLimit = 120, consumedUnits = 60.0, remainingUnits = 30.0,
			consumptionPercentage = 0.5,
		),
	),
	projections = ComputeBillingManager.RealtimeProjections(
		burnRateDaily = 1.0, burnRateHourly = 0.02, projectedMonthly = 12.0,
		projectedQuarterly = 84.0, projectedFullCycle = 360.0, projectedAnnual = 4320.0,
		calculationWindow = "instant_cache", monitoredDays = 1,
	),
	activeDays = 0, minutesCharged = 0.0,
	billingCycleRange = "01 Nov 2026 - 10 Dec 2026",
	billingCycleEnd = "10 Dec 2026",
	projectedMonthlyCost = 12.0,
	projectedCycleCost = 360.0,
	quotaUsedPercent = 20,
	daysRemaining = 10,
)

// ─────────────────────── 32 · Usage Paywall (Hard Quota / Dunning) ───────────────────────────

@Preview(name = "32 · Usage Paywall (Hard Quota / Dunning)", showBackground = true)
@Composable
fun UsagePaywallScreenPreview() = PreviewTheme {
	// Every payment input agrees on the failed case: the subscription status, the newest invoice
	// and linkStatus are all FAILED, mandateBlocked is set and 2 attempts are recorded. No loading
	// flag or error is passed. MercurypayInvoice rows use positional arguments, so each value must
	// stay in the constructor's parameter order. The rows are listed newest first.
	UsagePaywallScreen(
		onBack = {},
		onRefresh = {},
		overview = sampleBillingCycle,
		isLoading = false,
		error = null,
		paymentStatus = ComputeBillingManager.MercurypaySubscriptionStatus(
			subscriptionId = "sub_7f3a9c",
			status = "FAILED",
			billingCycle = "QUARTERLY",
			nextBillingDate = "15 May 2026",
			attempts = 2,
			mandateBlocked = true,
			error = "Card declined by issuing bank (2/3 attempts)",
		),
		invoices = listOf(
			MercurypayInvoice("inv_0044", "APR 2026", "FAILED", 318.4, "10 Apr 2026", 3, "https://mercurypay.example/i/44", "Card declined by issuing bank"),
			MercurypayInvoice("inv_0041", "JAN 2026", "PAID", 384.0, "10 Jan 2026", 1, "https://mercurypay.example/i/41", null),
			MercurypayInvoice("inv_0039", "OCT 2025", "PAID", 351.6, "10 Oct 2025", 1, "https://mercurypay.example/i/39", null),
		),
		linkStatus = "FAILED",
	)
}

// ─────────────────────────── 50 · Outstanding Payment Lock ───────────────────────────────────

@Preview(name = "50 · Outstanding Payment Lock", showBackground = true)
@Composable
fun OutstandingPaymentLockScreenPreview() = PreviewTheme {
	// Receives the same sample, in which isFrozen, isPastDue and accessSuspended are all true.
	// Both callbacks are empty, so syncing and usage navigation do nothing here.
	OutstandingPaymentLockScreen(overview = sampleBillingCycle)
}

/*
 * Holds two composable lambdas that draw billing screens: the lock screen reads shared sample
 * data, and the paywall gets only an empty callback.
 */
internal object `ComposableSingletons$SystemBillingPreviewsKt` {
  internal val `lambda$278744361`: @Composable () -> Unit = {
    UsagePaywallScreen({});
  }
  internal val `lambda$924550511`: @Composable () -> Unit = {
    OutstandingPaymentLockScreen(sampleBillingCycle);
  }
}
