/*
 * Wraps one call-log row as a no-argument action that opens WhatsApp directly for that row's
 * stored customer phone.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.StaffCallLogEntity
import com.example.util.WhatsAppCloudApiService

private class LaunchWhatsAppDirectAction(
    private val context: Context,
    private val log: StaffCallLogEntity
) : () -> Unit {
    override fun invoke() {
        WhatsAppCloudApiService.launchWhatsAppDirect(context, log.customerPhone)
    }
}
