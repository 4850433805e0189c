/*
 * Sends the contact a one-line WhatsApp greeting about their delivery when invoked. It uses
 * "Client" and "your order" when the name or deal title is blank.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.BusinessContactEntity

internal class GreetingWhatsAppAction(
    private val delivery: BusinessContactEntity,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val clientName = delivery.name.ifBlank { "Client" }
        val dealTitle = delivery.dealTitle.ifBlank { "your order" }
        val waText = "Hi $clientName, we are updating your delivery for $dealTitle. Please let us know if you have specific preferences!"
        launchDirectWhatsApp(context, delivery.phone, waText)
    }
}
