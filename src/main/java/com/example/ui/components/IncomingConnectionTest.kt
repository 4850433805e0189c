/*
 * Suspends on the service's connection test, stores its success flag and message in Compose state,
 * then clears the busy flag.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.util.ImapPop3MailService

suspend fun testIncomingConnectionAndStore(
    service: ImapPop3MailService,
    testIncomingResult: MutableState<Pair<Boolean, String>>,
    isTestingIncoming: MutableState<Boolean>,
) {
    val result = service.testConnection()
    testIncomingResult.value = result
    isTestingIncoming.value = false
}
