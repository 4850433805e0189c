/*
 * Marks the coupon as claimed, shows a notice and plays a haptic, then opens the coupon's signup
 * URL in a viewing activity if one is set. If the activity fails to start, for example because no
 * app handles the URL, the failure is logged and swallowed, and the claimed state stays set.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.util.SafeLog

suspend fun claimCouponAndOpenSignup(
    context: Context,
    haptic: HapticFeedback,
    currentCoupon: BrandScratchCoupon,
    isClaimedState: MutableState<Boolean>
) {
    isClaimedState.value = true
    TronConsoleNotifier.notify(context, "🎉 Brand Partner Perk Claimed!")
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)

    if (currentCoupon.signupUrl.isNotBlank()) {
        val finalUrl = currentCoupon.signupUrl
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)))
        } catch (e: Exception) {
            SafeLog.w("WhoCallerScratchCardDialog", "Something in this part did not work", e)
        }
    }
}
