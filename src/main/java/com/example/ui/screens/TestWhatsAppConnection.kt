/*
 * Reports a finished connection test by copying its message into testStatus and then clearing
 * isTesting.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.util.WhatsAppCloudApiService
import com.example.util.testConnection

internal suspend fun testWhatsAppConnection(
    whatsApp: WhatsAppCloudApiService,
    testStatus: MutableState<String>,
    isTesting: MutableState<Boolean>
) {
    val (success, message) = whatsApp.testConnection()
    testStatus.value = message
    isTesting.value = false
}

/*
 * Runs the service's connection test and copies its result flag and message into Compose state,
 * then clears the testing flag.
 */
internal suspend fun testWhatsAppConnection(
    whatsAppService: WhatsAppCloudApiService,
    testStatus: MutableState<String>,
    isConnected: MutableState<Boolean>,
    isTesting: MutableState<Boolean>,
) {
    val (success, msg) = whatsAppService.testConnection()
    testStatus.value = msg
    isConnected.value = success
    // Cleared only after a result arrives, so if testConnection throws, it stays true.
    isTesting.value = false
}
