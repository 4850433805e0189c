/*
 * Binds one call-log row to a no-argument action that opens WhatsApp Business for the row's
 * customer phone, passed as stored.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.StaffCallLogEntity
import com.example.util.WhatsAppCloudApiService

private class LaunchWhatsAppBusinessDirectAction(
    private val context: Context,
    private val log: StaffCallLogEntity
) : () -> Unit {
    override fun invoke() {
        WhatsAppCloudApiService.launchWhatsAppBusinessDirect(context, log.customerPhone)
    }
}
