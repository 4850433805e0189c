/*
 * Backend stand-in, billing: a plain stand-in for the billing service that answers unpaid. Every
 * account starts with an empty wallet on the pay-as-you-go plan; a usage batch on it is refused
 * for money (HTTP 402, INSUFFICIENT_COMPUTE_BALANCE), vouchers are refused, no payment is ever
 * confirmed and the reconcile answer keeps the account locked. Only test code can mark an account
 * paid (BackendHandle.setPaid); a paid account's batches are charged from its wallet at the rate
 * card below. Service switches, limits, alert amounts and saved cards are kept as sent.
 */
package standin.backend

import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject

object BillingActions {
    /** The rate card: rupees per metered minute and per one-off action, the same for every service. */
    private const val RATE_PER_MINUTE_INR = 0.5
    private const val RATE_PER_ACTION_INR = 1.0

    val table: Map<String, (Call) -> Reply> = mapOf(
        "get_compute_wallet" to ::wallet,
        "get_billing_cycle_overview" to ::cycle,
        "get_module_pricing" to ::pricing,
        "get_service_states" to { call -> ok("services" to JSONObject(account(call).services.toMap())) },
        "set_service_state" to { call -> account(call).services[call.text("featureTag")] = call.text("status"); ok() },
        "set_batch_service_states" to { call ->
            val acc = account(call)
            call.array("services").forEachObject { acc.services[it.optString("featureTag")] = it.optString("status") }
            ok("updated" to call.array("services").length())
        },
        "set_usage_limit" to { call -> account(call).usageLimitInr = call.number("limitInr"); ok("usageLimitInr" to account(call).usageLimitInr) },
        "extend_usage_limit" to { call ->
            val acc = account(call)
            acc.usageLimitInr += call.number("additionalInr")
            ok("newLimitInr" to acc.usageLimitInr)
        },
        "set_alert_usage_amount" to { call -> account(call).alertAmountInr = call.number("alertAmountInr"); ok("alertAmountInr" to account(call).alertAmountInr) },
        "deduct_compute_usage_batch" to ::deduct,
        "razorpay_create_order" to ::createOrder,
        "razorpay_save_payment_card" to { call ->
            account(call).card = json(
                "physicalCardType" to call.text("cardBrand"), "physicalLastCardFourDigits" to call.text("last4"),
                "physicalCardHolderName" to call.text("cardholderName"), "physicalBillingEmail" to call.text("billingEmail"),
                "razorpayPaymentMethodId" to call.text("razorpayPaymentMethodId"),
            )
            ok()
        },
        "razorpay_remove_payment_card" to { call -> account(call).card = null; ok() },
        "razorpay_send_payment_reminder" to { _ -> fail("Billing stand-in: no payment reminder is sent from here.") },
        "verify_and_reconcile_payment" to ::reconcile,
        "redeem_voucher" to { _ -> fail("Invalid or expired voucher code.") },
    )

    private fun account(call: Call): BillingAccount =
        call.store.billingOf(call.owner("userPhone", "phone", "userEmail", "email", "deviceId"))

    private fun wallet(call: Call): Reply {
        val acc = account(call)
        return ok("wallet" to json(
            "balanceMinutes" to (acc.balanceInr / RATE_PER_MINUTE_INR).toInt(), "balanceInr" to acc.balanceInr,
            "totalSpendInr" to acc.spendInr, "totalMinutesConsumed" to acc.minutesByTag.values.sum(),
            "totalMinutesPurchased" to 0, "planTier" to "PAY_AS_YOU_GO",
        ))
    }

    private fun cycle(call: Call): Reply {
        val acc = account(call)
        val start = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)
        val accrued = acc.chargedByTag.values.sum()
        return ok("billingCycle" to json(
            "cycleStartDate" to start.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
            "cycleEndDate" to start.plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
            "cycleStatus" to "ACTIVE", "isLocked" to false, "isOverdue" to false,
            "isUsageLimitReached" to (acc.usageLimitInr > 0.0 && accrued >= acc.usageLimitInr),
            "usageLimitInr" to acc.usageLimitInr, "alertAmountInr" to acc.alertAmountInr,
            // What was charged was taken from the prepaid wallet, so nothing is left to pay.
            "accruedAmountInr" to 0.0, "unbilledAccruedInr" to 0.0, "outstandingAmountInr" to 0.0, "totalPayableInr" to 0.0,
            "computeSubtotalInr" to accrued, "totalComputeMinutes" to acc.minutesByTag.values.sum(),
            "itemizedBreakdown" to jsonArray(acc.minutesByTag.map { (tag, minutes) ->
                json("featureTag" to tag, "minutesUsed" to minutes, "ratePerMinInr" to RATE_PER_MINUTE_INR,
                    "ratePerHourInr" to RATE_PER_MINUTE_INR * 60, "subtotalInr" to (acc.chargedByTag[tag] ?: 0.0))
            }),
            "services" to JSONObject(acc.services.toMap()), "moduleRates" to rates(acc),
            "paymentCard" to acc.card?.let(::copyOf), "currency" to "INR", "currencySymbol" to "₹",
            "userPhone" to call.text("phone", "userPhone"), "userEmail" to call.text("email", "userEmail"),
        ))
    }

    /** The rate card for every service this account has switched or used. */
    private fun rates(acc: BillingAccount) =
        JSONObject().apply { (acc.services.keys + acc.minutesByTag.keys).filter { it.isNotBlank() }.forEach { put(it, RATE_PER_MINUTE_INR) } }

    private fun pricing(call: Call): Reply {
        val acc = account(call)
        val actions = JSONObject().apply { acc.services.keys.filter { it.isNotBlank() }.forEach { put(it, RATE_PER_ACTION_INR) } }
        return ok("rates" to rates(acc), "moduleActionRates" to actions)
    }

    /** Charges a paid account's batch from its wallet; an unpaid or short wallet is refused for money. */
    private fun deduct(call: Call): Reply {
        val acc = account(call)
        val lines = mutableListOf<JSONObject>()
        call.array("items").forEachObject { if (it.optString("idempotencyKey") !in acc.chargedKeys) lines += it }
        val tags = lines.map { it.optString("featureTag") }.distinct()
        val total = lines.sumOf { it.optInt("minutes") * RATE_PER_MINUTE_INR + it.optInt("actionCount") * RATE_PER_ACTION_INR }
        if (!acc.paid || total > acc.balanceInr) {
            val reason = "INSUFFICIENT_COMPUTE_BALANCE"
            return fail(
                if (acc.paid) "The wallet does not hold enough for this usage." else "Billing stand-in: this account is unpaid.", 402,
                "reason" to reason, "rejectedTags" to jsonArray(tags), "rejectionReasons" to JSONObject(tags.associateWith { reason }),
            )
        }
        lines.forEach { line ->
            val tag = line.optString("featureTag")
            val cost = line.optInt("minutes") * RATE_PER_MINUTE_INR + line.optInt("actionCount") * RATE_PER_ACTION_INR
            acc.minutesByTag[tag] = (acc.minutesByTag[tag] ?: 0) + line.optInt("minutes")
            acc.chargedByTag[tag] = (acc.chargedByTag[tag] ?: 0.0) + cost
            acc.chargedKeys += line.optString("idempotencyKey")
        }
        acc.balanceInr -= total
        acc.spendInr += total
        return ok("chargedTags" to jsonArray(tags), "chargedInr" to total, "balanceInr" to acc.balanceInr)
    }

    /** An order is recorded, but no payment against it ever arrives here. */
    private fun createOrder(call: Call): Reply {
        val amount = call.number("amountInr")
        if (amount <= 0.0) return fail("The amount must be above zero.")
        val order = json("orderId" to newId("order_standin_", 14), "amountInr" to amount, "amountPaise" to (amount * 100).toInt(),
            "currency" to "INR", "receipt" to newId("rcpt_", 10), "status" to "created")
        account(call).orders += order
        return ok(*order.keys().asSequence().map { it to order.get(it) }.toList().toTypedArray())
    }

    /**
     * No payment ever reaches the stand-in, so an unpaid account's reconcile is refused (and a
     * payment id sent with it is never confirmed); an account a test marked paid is clear.
     */
    private fun reconcile(call: Call): Reply {
        val acc = account(call)
        if (!acc.paid) {
            return fail("Billing stand-in: no payment was received for this account.", 200, "unlocked" to false, "isLocked" to true)
        }
        return ok("unlocked" to true, "isLocked" to false, "outstandingAmountInr" to 0.0, "message" to "No payment is due.")
    }
}
