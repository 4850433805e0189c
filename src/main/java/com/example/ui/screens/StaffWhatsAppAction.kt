/*
 * A no-argument handler that calls WhatsAppCloudApiService.launchWhatsAppDirect with the captured
 * Context and the staff member's staffPhone.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.StaffDeviceEntity
import com.example.util.WhatsAppCloudApiService

internal class StaffWhatsAppAction(
    private val context: Context,
    private val staff: StaffDeviceEntity
) : Function0<Unit> {
    override fun invoke() {
        WhatsAppCloudApiService.launchWhatsAppDirect(context, staff.staffPhone)
    }
}
