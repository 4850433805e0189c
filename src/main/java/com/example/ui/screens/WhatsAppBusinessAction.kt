/*
 * A click handler that gives a light haptic tick and then opens the WhatsApp Business app on the
 * stored phone number.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.example.util.WhatsAppCloudApiService

class WhatsAppBusinessAction(private val haptic: HapticFeedback, private val context: Context, private val targetWaPhone: String): () -> Unit {
    override fun invoke() {
        // The order matches WhatsAppAction, with feedback first and then the launch; only the
        // launch target differs.
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        WhatsAppCloudApiService.launchWhatsAppBusinessDirect(context, targetWaPhone)
    }
}
