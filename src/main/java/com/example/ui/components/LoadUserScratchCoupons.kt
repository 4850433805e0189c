/*
 * Fetches the user's scratch coupon from a remote endpoint and writes the result into Compose
 * state holders that the caller supplies. The phone, device ID and email are URL-encoded into a
 * GET query. A 200 response is parsed as JSON, and when it is marked successful it fills the
 * coupon, claimed, revealed or message states. Any exception clears only the has-coupon flag. The
 * loading flag is always set to false at the end and never set to true here, so the caller must
 * raise it before calling.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.FastCacheManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

suspend fun loadUserScratchCoupons(
    userPhone: String,
    deviceId: String,
    context: Context,
    userEmail: String,
    hasCouponState: MutableState<Boolean>,
    couponState: MutableState<BrandScratchCoupon?>,
    isClaimedState: MutableState<Boolean>,
    isRevealedState: MutableState<Boolean>,
    noCouponMessageState: MutableState<String>,
    isLoadingState: MutableState<Boolean>
) {
    try {
        val cleanPhone = userPhone.trim()
        // A blank device ID falls back to the one FastCacheManager returns for this context.
        val actualDeviceId = deviceId.ifBlank { FastCacheManager.getDeviceId(context) }
        val encodedPhone = URLEncoder.encode(cleanPhone, "UTF-8")
        val encodedDeviceId = URLEncoder.encode(actualDeviceId, "UTF-8")
        val encodedEmail = URLEncoder.encode(userEmail, "UTF-8")
        val endpointUrl = "https://api.scratch-coupons.example/api.php?action=get_user_scratch_coupons&phone=$encodedPhone&deviceId=$encodedDeviceId&email=$encodedEmail"

        (URL(com.example.util.AppConfig.ownHostUrl(endpointUrl)).openConnection() as HttpURLConnection).apply {
            // Both timeouts are six seconds, and hitting either throws, which lands in the catch
            // below.
            connectTimeout = 6000
            readTimeout = 6000
            requestMethod = "GET"
        }.let { connection ->
            if (connection.responseCode == 200) {
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                val responseJson = JSONObject(responseText)
                // A missing or false success field likewise changes nothing but the loading flag.
                if (responseJson.optBoolean("success", false)) {
                    val hasCoupon = responseJson.optBoolean("hasCoupon", false)
                    hasCouponState.value = hasCoupon
                    // A non-null coupon object is required as well, so hasCoupon true with a null
                    // coupon takes the message branch while hasCouponState stays true.
                    if (hasCoupon && responseJson.has("coupon") && !responseJson.isNull("coupon")) {
                        val couponObj = responseJson.getJSONObject("coupon")
                        // Missing fields get fallback display text, while an empty code or
                        // signupUrl means none was given.
                        couponState.value = BrandScratchCoupon(
                            code = couponObj.optString("code", ""),
                            brandName = couponObj.optString("brandName", "Partner"),
                            title = couponObj.optString("title", "Exclusive Brand Partner Perk"),
                            discount = couponObj.optString("discount", "PARTNER OFFER"),
                            description = couponObj.optString("description", "Exclusive partner perks for WhoCaller verified members."),
                            badge = couponObj.optString("badge", "BRAND PARTNER"),
                            signupUrl = couponObj.optString("signupUrl", ""),
                            terms = couponObj.optString("terms", ""),
                            isClaimed = couponObj.optBoolean("isClaimed", false)
                        )
                        // An already claimed coupon is also marked revealed, so detectScratchDrag
                        // returns at once and no scratching is needed.
                        if (couponObj.optBoolean("isClaimed", false)) {
                            isClaimedState.value = true
                            isRevealedState.value = true
                        }
                    } else {
                        noCouponMessageState.value = responseJson.optString("message", "No brand coupons available right now.")
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Only this flag is reset, and coupon and message states keep their previous values.
        hasCouponState.value = false
    } finally {
        // This runs after success, a non-200 response or an exception alike.
        isLoadingState.value = false
    }
}
