/*
 * Reads the payment id the user typed and forwards it, with the device and session identity, to
 * askTheMaster.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.PaymentReconciliation

private suspend fun requestManualAnswer(
    context: Context,
    devId: String,
    sessionPhone: String,
    sessionEmail: String,
    manualPaymentId: MutableState<String>
): PaymentReconciliation.MasterResponse {
    // Spaces around a pasted id are dropped before sending.
    val manualId = manualPaymentId.value.trim()
    return askTheMaster(context, devId, sessionPhone, sessionEmail, manualId)
}
