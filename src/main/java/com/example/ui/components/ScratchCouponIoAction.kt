/*
 * Runs a scratch-coupon claim off the calling thread by passing every constructor value to a
 * ScratchCouponClaimRequest and running it on the IO dispatcher.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScratchCouponIoAction(
    private val deviceId: String,
    private val context: Context,
    private val currentCoupon: BrandScratchCoupon,
    private val userPhone: String,
    private val userEmail: String,
    private val haptic: HapticFeedback,
    private val isClaimed: MutableState<Boolean>,
    private val isClaiming: MutableState<Boolean>
) {
    /**
     * Suspends until run returns, so the caller resumes only after the result or error has been
     * shown and isClaiming has been reset.
     */
    suspend fun invoke() = withContext(Dispatchers.IO) {
        ScratchCouponClaimRequest(deviceId, context, currentCoupon, userPhone, userEmail, haptic, isClaimed, isClaiming).run()
    }
}
