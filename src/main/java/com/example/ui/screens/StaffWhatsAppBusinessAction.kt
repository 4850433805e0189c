/*
 * A no-argument handler that calls WhatsAppCloudApiService.launchWhatsAppBusinessDirect with the
 * captured Context and the staff member's staffPhone.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.StaffDeviceEntity
import com.example.util.WhatsAppCloudApiService

internal class StaffWhatsAppBusinessAction(
    private val context: Context,
    private val staff: StaffDeviceEntity
) : Function0<Unit> {
    override fun invoke() {
        WhatsAppCloudApiService.launchWhatsAppBusinessDirect(context, staff.staffPhone)
    }
}
