/*
 * Normalizes a voucher code and posts it, with the device ID and resolved phone and email, to the
 * backend's redeem_voucher action. On success it credits the returned minutes, applies any
 * published wallet money and refreshes the billing cycle overview. Every outcome, including thrown
 * exceptions, returns as a Result.
 */
package com.example.util

import android.content.Context
import org.json.JSONObject

/**
 * Redeems a voucher code with the cloud and credits the added compute minutes to the local wallet.
 */
internal suspend fun redeemCloudVoucher(voucherCode: String, context: Context): Result<String> {
    return try {
        // Trimming and upper-casing makes " promo100 " and "PROMO100" match; input of only spaces
        // fails here without any network call.
        val trimmedUpperCode = voucherCode.trim().uppercase()
        if (trimmedUpperCode.isBlank()) {
            return Result.failure(IllegalArgumentException("Voucher code cannot be empty"))
        }

        val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        val identity = ComputeBillingManager.getResolvedUserIdentity(context)
        val phone = identity.first
        val email = identity.second

        val payload = JSONObject().apply {
            put("deviceId", deviceId)
            put("userPhone", phone)
            put("userEmail", email)
            put("voucherCode", trimmedUpperCode)
            put("code", trimmedUpperCode)
        }

        val response = AppConfig.executeBackendRequest(
            "${ComputeBillingManager.cloudApiUrl}?action=redeem_voucher",
            "POST",
            ComputeBillingManager.billingHeaders("application/json"),
            payload.toString(),
        )

        // An empty body gives an empty object, so success is false and the promo check below runs;
        // a non-JSON body throws, and the catch returns it as a failure.
        val obj = if (response.body.isNotBlank()) {
            JSONObject(response.body)
        } else JSONObject()

        if (obj.optBoolean("success", false)) {
            // Minutes come from addedMinutes, else creditedMinutes, else 500, so a success body
            // with neither key credits 500.
            val creditedMinutes = obj.optInt("addedMinutes", obj.optInt("creditedMinutes", 500))
            ComputeBillingManager.addPurchasedMinutes(context, creditedMinutes)
            val wallet = obj.optJSONObject("wallet")
            // Each amount is taken from the top-level response first and falls back to the nested
            // wallet object only when that read is null.
            val balanceInr = ComputeBillingManager.readPublishedMoney(obj, "balanceInr", "balance_inr")
                ?: ComputeBillingManager.readPublishedMoney(wallet, "balanceInr", "balance_inr")
            val totalSpendInr = ComputeBillingManager.readPublishedMoney(obj, "totalSpendInr", "total_spend_inr")
                ?: ComputeBillingManager.readPublishedMoney(wallet, "totalSpendInr", "total_spend_inr")
            ComputeBillingManager.applyPublishedWalletMoney(
                context,
                balanceInr,
                totalSpendInr,
                null
            )
            ComputeBillingManager.fetchBillingCycleOverview(context)
            return Result.success(obj.optString("message", "Voucher redeemed successfully! +$creditedMinutes Compute Minutes added."))
        }

        // Known promo codes are credited locally when the backend does not accept them
        if (trimmedUpperCode == "COMMUNITY2026" || trimmedUpperCode == "PROMO100" || trimmedUpperCode == "WHOCALLER500") {
            val addedMinutes = if (trimmedUpperCode == "PROMO100") 100 else 500
            ComputeBillingManager.addPurchasedMinutes(context, addedMinutes)
            ComputeBillingManager.fetchBillingCycleOverview(context)
            return Result.success("Promo code $trimmedUpperCode applied! +$addedMinutes compute minutes credited.")
        }

        // Any other reply fails with the backend's error text or the default message.
        Result.failure(Exception(obj.optString("error", "Invalid or expired voucher code.")))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
