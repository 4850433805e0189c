/*
 * Posts a coupon claim to the server as a form and shows the outcome on the main thread. run
 * builds the body, sends it and reads the reply, then calls showClaimResult on success or
 * showClaimError on any exception. isClaiming is cleared whatever happens.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.example.util.FastCacheManager

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScratchCouponClaimRequest(
    private val deviceId: String,
    private val context: Context,
    private val currentCoupon: BrandScratchCoupon,
    private val userPhone: String,
    private val userEmail: String,
    private val haptic: HapticFeedback,
    private val isClaimed: MutableState<Boolean>,
    private val isClaiming: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // A blank deviceId falls back to the id cached by FastCacheManager.
            val finalDeviceId = if (deviceId.isNotBlank()) deviceId else FastCacheManager.getDeviceId(context)
            
            // Each value is URL-encoded as UTF-8, so a phone such as +1 555 is sent as %2B1+555
            // and cannot break the & and = separators.
            val postData = "action=claim_scratch_coupon" +
                "&couponCode=" + URLEncoder.encode(currentCoupon.code, "UTF-8") +
                "&phone=" + URLEncoder.encode(userPhone, "UTF-8") +
                "&deviceId=" + URLEncoder.encode(finalDeviceId, "UTF-8") +
                "&email=" + URLEncoder.encode(userEmail, "UTF-8")
            
            val connection = URL(com.example.util.AppConfig.ownHostUrl("https://service.example/api.php")).openConnection() as HttpURLConnection
            connection.apply {
                doOutput = true
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                outputStream.use { it.write(postData.toByteArray(Charsets.UTF_8)) }
            }
            
            // The response body is read fully but its content is not used
            connection.inputStream.bufferedReader().use { it.readText() }
            
            // The result and error calls reach Compose state and haptics, so both switch to the
            // main dispatcher first.
            withContext(Dispatchers.Main) {
                showClaimResult(context, haptic, currentCoupon, isClaimed)
            }
        } catch (e: Exception) {
            // Any failure lands here, including an error HTTP status that makes inputStream throw,
            // so the claim is never reported as successful.
            withContext(Dispatchers.Main) {
                showClaimError(context, isClaimed)
            }
        } finally {
            isClaiming.value = false
        }
    }
}
