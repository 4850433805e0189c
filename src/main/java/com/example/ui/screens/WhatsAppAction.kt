/*
 * A click handler that gives a light haptic tick and then opens a WhatsApp chat with the stored
 * phone number through WhatsAppCloudApiService.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.example.util.WhatsAppCloudApiService

/**
 * Implementing () -> Unit lets an instance be passed wherever a plain lambda click callback is
 * expected.
 */
class WhatsAppAction(private val haptic: HapticFeedback, private val context: Context, private val targetWaPhone: String): () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        WhatsAppCloudApiService.launchWhatsAppDirect(context, targetWaPhone)
    }
}
