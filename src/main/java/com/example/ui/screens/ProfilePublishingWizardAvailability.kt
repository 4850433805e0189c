/*
 * Asks the remote service whether a handle is free, then either advances the publishing wizard to
 * step 3 or shows the refusal message. The loading flag is cleared as soon as the call returns.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService

internal suspend fun checkProfilePublishingHandle(
    context: Context,
    handleToValidate: String,
    initialPhone: String,
    initialEmail: String,
    isCheckingAvailability: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    step: MutableState<Int>
) {
    val availability = HostingerSyncService.checkHandleAvailable(
        context,
        handleToValidate,
        initialPhone,
        initialEmail
    )
    isCheckingAvailability.value = false

    if (availability.isSuccess) {
        // A successful result with a null pair counts as available, so the user still advances.
        val ok = availability.getOrNull() ?: Pair(true, "")
        if (ok.first) {
            errorMessage.value = null
            step.value = 3 // advance the wizard
        } else {
            // The pair's second element is shown as the refusal reason, and the step does not
            // change.
            errorMessage.value = ok.second
        }
    } else {
        // When the availability check itself fails, let the user continue.
        errorMessage.value = null
        step.value = 3
    }
}
