/*
 * Pulls this device's compute wallet from the cloud API and mirrors it into secure preferences and
 * the shared wallet state. The request is keyed by hardware device id plus URL-encoded phone and
 * email. A revocation flag in the reply logs the user out instead of updating anything. Updates
 * run under ComputeBillingManager's mutex, and the fetching flag brackets the whole call.
 */
package com.example.util

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SyncWalletFromCloudBlock(private val context: Context) {
    suspend fun run() {
        // Set for the whole call and always cleared in finally, even on an early return or an
        // exception.
        ComputeBillingManager.isWalletFetching = true
        try {
            val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
            val (rawUserPhone, rawUserEmail) = ComputeBillingManager.getResolvedUserIdentity(context)

            // Encoding keeps characters such as + or @ in phone and email from breaking the query
            // string. The device id goes in unencoded.
            val safePhone = URLEncoder.encode(rawUserPhone, "UTF-8")
            val safeEmail = URLEncoder.encode(rawUserEmail, "UTF-8")

            val apiUrl = "${ComputeBillingManager.getCloudApiUrl()}?action=get_compute_wallet&deviceId=$deviceId&userPhone=$safePhone&userEmail=$safeEmail"
            val (statusCode, responseBody) = ComputeBillingManager.askMaster(context, apiUrl, "GET")

            // Any non-200 status leaves preferences and state untouched without logging.
            if (statusCode == 200) {
                val json = JSONObject(responseBody)

                // Check for global force signout signal!
                if (json.optBoolean("force_logout") || json.optBoolean("force_signout") || json.optString("error") == "SESSION_REVOKED") {
                    SafeLog.w("ComputeBillingManager", "Global session revocation signal received from Admin Dashboard! Initiating instant global logout.")
                    // Logout runs on the Main dispatcher, and the return then skips the wallet
                    // update.
                    withContext(Dispatchers.Main) {
                        SyncWalletLogoutBlock(context).run()
                    }
                    return
                }

                // A 200 reply without success is ignored silently. A missing wallet object throws
                // and is logged below.
                if (json.optBoolean("success")) {
                val walletObj = json.getJSONObject("wallet")
                val balanceMin = walletObj.optInt("balanceMinutes", 0)
                    // A null here keeps the current rupee value, so an absent field never zeroes
                    // the balance or spend.
                    val publishedBalanceInr = ComputeBillingManager.readPublishedMoney(walletObj, "balanceInr", "balance_inr")
                    val publishedSpendInr = ComputeBillingManager.readPublishedMoney(walletObj, "totalSpendInr", "total_spend_inr")
                val consumedMin = walletObj.optInt("totalMinutesConsumed", 0)
                val purchasedMin = walletObj.optInt("totalMinutesPurchased", 0)
                val tier = walletObj.optString("planTier", "PAY_AS_YOU_GO")
                val syncTime = System.currentTimeMillis()

                // The lock makes reading the current state and writing its copy one step, so
                // concurrent updates under the same mutex are not lost.
                ComputeBillingManager.mutex.withLock {
                    val currentState = ComputeBillingManager._walletState.value
                        val nextBalanceInr = publishedBalanceInr ?: currentState.balanceInr
                        val nextSpendInr = publishedSpendInr ?: currentState.totalSpendInr
                        // The flag is sticky: once any sync published a rupee balance it stays
                        // true, even if a later reply omits it.
                        val nextBalanceInrPublished = currentState.isBalanceInrPublished || publishedBalanceInr != null

                    // Save to mapped preferences
                    ComputeBillingManager.getSecurePrefs(context).edit()
                        .putInt("wallet_balance_minutes", balanceMin)
                            .putFloat("wallet_balance_inr", nextBalanceInr.toFloat())
                            .putFloat("wallet_spend_inr", nextSpendInr.toFloat())
                            .putBoolean("wallet_balance_inr_published", nextBalanceInrPublished)
                        .putInt("wallet_consumed_minutes", consumedMin)
                        .putInt("wallet_purchased_minutes", purchasedMin)
                        .putString("wallet_plan_tier", tier)
                        .putLong("wallet_last_sync", syncTime)
                        .apply()

                    ComputeBillingManager.lastWalletFetchTime = syncTime

                    // Fields not set here keep their values. isLocked is forced false for a demo
                    // account; otherwise it stays true if the wallet or the billing cycle was
                    // already locked, so a sync never unlocks.
                    ComputeBillingManager._walletState.value = currentState.copy(
                        deviceId = deviceId,
                        balanceMinutes = balanceMin,
                            balanceInr = nextBalanceInr,
                            totalSpendInr = nextSpendInr,
                            isBalanceInrPublished = nextBalanceInrPublished,
                        totalMinutesConsumed = consumedMin,
                        totalMinutesPurchased = purchasedMin,
                        planTier = tier,
                            isLocked = if (ComputeBillingManager.isDemoAccount(context)) false else (currentState.isLocked || currentState.billingCycle.isLocked),
                        lastSyncTimestamp = syncTime
                    )
                }
                }
            }
        } catch (e: Exception) {
            // Network, parsing and preference errors end here as a warning, and callers see no
            // failure.
            SafeLog.w("ComputeBillingManager", "Failed to sync wallet from cloud: ${e.message}")
        } finally {
            ComputeBillingManager.isWalletFetching = false
        }
    }
}
