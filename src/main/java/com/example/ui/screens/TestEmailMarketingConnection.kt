/*
 * Runs the service's connection test, puts its message in testStatus and then clears isTesting,
 * ignoring the success flag.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.util.EmailMarketingService

internal suspend fun testEmailMarketingConnection(
    service: EmailMarketingService,
    testStatus: MutableState<String>,
    isTesting: MutableState<Boolean>
) {
    val (_, msg) = service.testConnection()
    testStatus.value = msg
    isTesting.value = false
}
