/*
 * Reports a finished connection test by copying its message into testStatus and then clearing
 * isTesting.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.util.WhatsAppCloudApiService

internal suspend fun testWhatsAppConnection(
    whatsApp: WhatsAppCloudApiService,
    testStatus: MutableState<String>,
    isTesting: MutableState<Boolean>
) {
    val (success, message) = whatsApp.testConnection()
    testStatus.value = message
    isTesting.value = false
}
