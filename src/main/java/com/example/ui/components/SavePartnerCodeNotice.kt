/*
 * Marks the coupon claimed and shows a saved-code notice, without opening any signup page.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun savePartnerCodeNotice(context: Context, isClaimedState: MutableState<Boolean>) {
    isClaimedState.value = true
    TronConsoleNotifier.notify(context, "🎉 Partner code saved to your device!")
}
