/*
 * Suspends on the service's SMTP test, stores its success flag and message in Compose state, then
 * clears the busy flag.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.util.ImapPop3MailService

suspend fun testSmtpConnectionAndStore(
    service: ImapPop3MailService,
    testSmtpResult: MutableState<Pair<Boolean, String>>,
    isTestingSmtp: MutableState<Boolean>,
) {
    val result = service.testSmtpConnection()
    testSmtpResult.value = result
    isTestingSmtp.value = false
}
