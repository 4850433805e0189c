/*
 * Makes the same call as requestManualAnswer, but passes an empty string instead of the typed
 * payment id.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.PaymentReconciliation

private suspend fun requestMasterAnswer(
    context: Context,
    devId: String,
    sessionPhone: String,
    sessionEmail: String
): PaymentReconciliation.MasterResponse =
    askTheMaster(context, devId, sessionPhone, sessionEmail, "")
