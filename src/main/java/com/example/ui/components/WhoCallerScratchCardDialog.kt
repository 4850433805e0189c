/*
 * The brand-partner scratch card. On opening it loads this user's coupon (loadUserScratchCoupons)
 * and runs the SCRATCH_VOUCHER meter while shown. The coupon lies under a scratch layer: dragging
 * clears it (detectScratchDrag reveals it once enough of the card is scratched) and "Instant
 * Reveal" uncovers it at once. A revealed coupon can be claimed; the claim goes to the server
 * (ScratchCouponIoAction) and, when it is accepted, the partner's signup page opens.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.AppShape
import com.example.util.FeatureUsageTracker
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context

/** The scratch layer is a 10 × 6 grid; detectScratchDrag counts cells against this total. */
private const val SCRATCH_TOTAL_CELLS = 60

/**
 * Scratch card for the user at [userPhone] / [userEmail]; [deviceId] may stay blank, the cached
 * device id is used then. [onDismiss] closes it.
 */
@Composable
fun WhoCallerScratchCardDialog(
    userPhone: String,
    userEmail: String,
    onDismiss: () -> Unit,
    deviceId: String = "",
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val pieces = ComposableSingletonsWhoCallerScratchCardDialogKt
    val isLoading = remember { mutableStateOf(true) }
    val hasCoupon = remember { mutableStateOf(false) }
    val coupon = remember { mutableStateOf<BrandScratchCoupon?>(null) }
    val isClaimed = remember { mutableStateOf(false) }
    val isClaiming = remember { mutableStateOf(false) }
    val isRevealed = remember { mutableStateOf(false) }
    val noCouponMessage = remember { mutableStateOf("No brand coupons available right now.") }
    val scratchPaths = remember { mutableStateOf<List<Offset>>(emptyList()) }
    val scratchedCells = remember { mutableIntStateOf(0) }
    val cellGrid = remember { BooleanArray(SCRATCH_TOTAL_CELLS) }
    val hasRecordedScratch = remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        FeatureUsageTracker.startLocalMeter(context, "SCRATCH_VOUCHER", "Scratch card")
        ScratchCardDisposeEffect(context).let { result -> onDispose { result.dispose() } }
    }
    LaunchedEffect(userPhone, userEmail) {
        withContext(Dispatchers.IO) {
            loadUserScratchCoupons(
                userPhone, deviceId, context, userEmail, hasCoupon, coupon, isClaimed, isRevealed,
                noCouponMessage, isLoading,
            )
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(containerColor = Color(0xFF121212)),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Scratch & Win", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = pieces.closeIcon)
                }
                val current = coupon.value
                when {
                    isLoading.value -> Text("Looking for your coupon…", color = Color.White)
                    current == null || !hasCoupon.value -> Text(noCouponMessage.value, color = Color.White)
                    else -> {
                        Box(Modifier.fillMaxWidth().height(170.dp).clip(AppShape.card)) {
                            Column(
                                Modifier.fillMaxSize().background(Color(0xFF2A2110)).padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(current.badge, color = Color(0xFFFFC542), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Text(current.brandName + " · " + current.title, color = Color.White, fontWeight = FontWeight.Bold)
                                Text(current.discount, color = Color(0xFFFFC542), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                                Text(current.description, color = Color.White, fontSize = 12.sp)
                                if (current.code.isNotBlank()) Text("Code: " + current.code, color = Color.White, fontSize = 13.sp)
                            }
                            if (!isRevealed.value) {
                                // The grey layer is cleared along every touch point of the drag.
                                Canvas(
                                    Modifier
                                        .fillMaxSize()
                                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                                        .pointerInput(current.code) {
                                            detectScratchDrag(
                                                isRevealed, scratchPaths, SCRATCH_TOTAL_CELLS, cellGrid, haptic, current,
                                                scratchedCells, scope, hasRecordedScratch, deviceId, context, userPhone, userEmail,
                                            )
                                        },
                                ) {
                                    drawRect(Color(0xFF9E9E9E))
                                    scratchPaths.value.forEach { point ->
                                        drawCircle(Color.Transparent, radius = 26.dp.toPx(), center = point, blendMode = BlendMode.Clear)
                                    }
                                }
                            }
                        }
                        if (current.terms.isNotBlank()) Text(current.terms, color = Color.Gray, fontSize = 11.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (!isRevealed.value) {
                                OutlinedButton(onClick = { isRevealed.value = true }, content = pieces.instantRevealLabel)
                            } else if (!isClaimed.value) {
                                Button(enabled = !isClaiming.value, onClick = {
                                    isClaiming.value = true
                                    scope.launch {
                                        ScratchCouponIoAction(deviceId, context, current, userPhone, userEmail, haptic, isClaimed, isClaiming).invoke()
                                    }
                                }) { Text(if (isClaiming.value) "Claiming…" else "Claim Perk", fontWeight = FontWeight.Bold) }
                            }
                            Button(onClick = onDismiss, content = pieces.gotItLabel)
                        }
                    }
                }
            }
        }
    }
}

/** An accepted claim: mark it claimed, cheer, and open the partner's signup page. */
internal suspend fun showClaimResult(
    context: Context,
    haptic: HapticFeedback,
    currentCoupon: BrandScratchCoupon,
    isClaimed: MutableState<Boolean>,
) = claimCouponAndOpenSignup(context, haptic, currentCoupon, isClaimed)

/** A refused or failed claim leaves the coupon unclaimed, so the user can try again. */
internal fun showClaimError(context: Context, isClaimed: MutableState<Boolean>) {
    isClaimed.value = false
    TronConsoleNotifier.notify(context, "Could not claim the perk right now. Please try again.")
}

/**
 * Notes once per card that the coupon was uncovered by scratching. The scope, device and account
 * are what detectScratchDrag hands over; only the coupon code is written, as a fingerprint.
 */
internal fun recordScratchTelemetry(
    scope: CoroutineScope,
    hasRecorded: MutableState<Boolean>,
    deviceId: String,
    context: Context,
    userPhone: String,
    userEmail: String,
    couponCode: String,
) {
    if (hasRecorded.value) return
    hasRecorded.value = true
    SafeLog.i("WhoCallerScratchCardDialog", "Coupon ${SafeLog.fingerprint(couponCode)} scratched open")
}
