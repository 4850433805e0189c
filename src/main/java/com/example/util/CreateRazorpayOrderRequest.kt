/*
 * Builds a JSON order request from the hardware device id, the requested rupee amount and any
 * known user identity, then POSTs it with billing headers. A 200 response with success true
 * becomes RazorpayOrderDetails. Every other outcome, including thrown exceptions, comes back as a
 * failed Result rather than propagating.
 */
package com.example.util

import android.content.Context
import com.example.util.ComputeBillingManager.RazorpayOrderDetails
import java.math.BigDecimal
import org.json.JSONObject

/**
 * POSTs razorpay_create_order to the billing backend and parses the Razorpay order payload.
 */
internal suspend fun createRazorpayOrderRequest(
    context: Context,
    amountInr: Double
): Result<RazorpayOrderDetails> {
    return try {
        val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        val (userPhone, primaryEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
        val payload = JSONObject().apply {
            put("deviceId",  deviceId)
            put("amountInr", amountInr)
            // Blank identity fields are left out of the payload rather than sent as empty strings.
            if (primaryEmail.isNotBlank()) put("userEmail", primaryEmail)
            if (userPhone.isNotBlank())    put("userPhone", userPhone)
        }

        val url = "${ComputeBillingManager.cloudApiUrl}?action=razorpay_create_order"
        val response = AppConfig.executeBackendRequest(
            url, "POST", ComputeBillingManager.billingHeaders("application/json"), payload.toString()
        )
        // Non-200 codes fail without reading the body. A 200 whose body is not JSON throws and
        // lands in the catch below.
        if (response.code == 200) {
            val json = JSONObject(response.body)
            if (json.optBoolean("success")) {
                // Only orderId is required, and other missing fields fall back to request values,
                // e.g. 499.5 INR yields 49950 paise through truncating toInt.
                Result.success(
                    RazorpayOrderDetails(
                        orderId    = json.getString("orderId"),
                        amountPaise = json.optInt("amountPaise", BigDecimal.valueOf(amountInr).movePointRight(2).toInt()),
                        amountInr  = json.optDouble("amountInr", amountInr),
                        currency   = json.optString("currency", "INR"),
                        keyId      = json.optString("keyId", AppConfig.razorpayKeyId),
                        receipt    = json.optString("receipt", "rcpt_whocaller")
                    )
                )
            } else {
                Result.failure(Exception(json.optString("error", "Failed to create Razorpay order")))
            }
        } else {
            Result.failure(Exception("HTTP ${response.code} error"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
