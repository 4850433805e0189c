/*
 * Sends one prepared broadcast message to a single business contact over WhatsApp, email or SMS,
 * then reports progress. Many calls run concurrently for one broadcast, sharing the semaphore that
 * caps simultaneous sends, the atomic counters and the progress flow. Each call that returns
 * normally increments exactly one of sent, failed or skipped while holding the permit. It then
 * bumps completed and publishes a progress snapshot. Email and SMS outcomes are also written to
 * the business message table as OUTGOING rows.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.util.Patterns
import androidx.core.content.ContextCompat
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.model.BusinessMessageDirection
import com.example.data.model.BusinessMessageStatus
import com.example.data.model.TemplateChannel
import com.example.data.model.WhatsAppBusinessMessageEntity
import com.example.util.EmailMarketingService
import com.example.util.SafeLog
import com.example.util.WhatsAppCloudApiService
import com.example.util.sendTextMessage
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** One queue slot: sends under [gate], records to the shared counters and the business message log. */
suspend fun bulkBroadcastSend(
    gate: Semaphore,
    completed: AtomicInteger,
    progress: MutableStateFlow<BroadcastProgress>,
    total: Int,
    messageBody: String,
    recipient: BusinessContactEntity,
    channel: TemplateChannel,
    waApiService: WhatsAppCloudApiService,
    db: WhoCallerDatabase,
    sent: AtomicInteger,
    failed: AtomicInteger,
    skipped: AtomicInteger,
    emailApiService: EmailMarketingService,
    emailSubject: String,
    dispatchIndex: Int,
    context: Context,
) {
    // The permit covers only the send and its bookkeeping. Progress reporting below runs after the
    // permit is released.
    gate.withPermit {
        val name = recipient.name.ifBlank { "Customer" }
        val company = recipient.company.ifBlank { "Your Business" }
        val inboxCode = recipient.whatsappInboxCode.ifBlank { "VIP" }
        // Placeholders are replaced in order after the blank fallbacks above. For example, "Hi
        // {name} from {company}" for a contact with a blank name and company "Acme" becomes "Hi
        // Customer from Acme". A substituted name containing "{code}" would still be changed by
        // the third replace.
        val preparedMessage = messageBody
            .replace("{name}", name)
            .replace("{company}", company)
            .replace("{code}", inboxCode)
        when (channel) {
            TemplateChannel.WHATSAPP -> {
                val sendResult = waApiService.sendTextMessage(
                    recipient.phone,
                    preparedMessage,
                    recipient.name,
                    db
                )
                // Only the result's success flag is used here. Any error it carries is not logged
                // by this function.
                if (sendResult.isSuccess) sent.incrementAndGet() else failed.incrementAndGet()
            }
            TemplateChannel.EMAIL -> {
                val recipientEmail = recipient.email.trim()
                // A contact without a well-formed address is counted as skipped, not failed, and
                // gets no log row.
                if (recipientEmail.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(recipientEmail).matches()) {
                    // Line breaks become br tags for the HTML part, while the plain text part
                    // keeps the original newlines.
                    val emailHtml = "<p>${preparedMessage.replace("\n", "<br/>")}</p>"
                    val result = emailApiService.sendEmail(
                        toEmail = recipientEmail,
                        toName = recipient.name,
                        subject = emailSubject,
                        htmlBody = emailHtml,
                        plainText = preparedMessage
                    )
                    db.whatsAppBusinessDao().insertMessage(
                        WhatsAppBusinessMessageEntity(
                            wamid = result.messageId ?: "email_${System.currentTimeMillis()}_$dispatchIndex",
                            phoneNumber = recipient.phone,
                            contactName = "${recipient.name} (${recipientEmail})",
                            messageBody = "Subject: $emailSubject\n\n$preparedMessage",
                            direction = BusinessMessageDirection.OUTGOING,
                            status = if (result.isSuccess) BusinessMessageStatus.SENT else BusinessMessageStatus.FAILED,
                            channel = "EMAIL"
                        )
                    )
                    if (result.isSuccess) sent.incrementAndGet() else failed.incrementAndGet()
                } else {
                    skipped.incrementAndGet()
                }
            }
            else -> {
                val trySend = try {
                    // Without the SEND_SMS permission no send is attempted and trySend is false.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                        // From API S onward the manager comes from the system service; older
                        // releases use the deprecated default instance.
                        val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            context.getSystemService(SmsManager::class.java)!!
                        } else {
                            @Suppress("DEPRECATION")
                            SmsManager.getDefault()
                        }
                        // divideMessage splits long text into segments, which are sent as one
                        // multipart message with no sent or delivery intents. So true means only
                        // that the hand-off did not throw.
                        val parts = smsManager.divideMessage(preparedMessage)
                        smsManager.sendMultipartTextMessage(recipient.phone, null, parts, null, null)
                        true
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    SafeLog.w("BusinessScreen", "Something in this screen did not work", e)
                    false
                }
                db.whatsAppBusinessDao().insertMessage(
                    WhatsAppBusinessMessageEntity(
                        wamid = "sms_${System.currentTimeMillis()}_$dispatchIndex",
                        phoneNumber = recipient.phone,
                        contactName = recipient.name,
                        messageBody = preparedMessage,
                        direction = BusinessMessageDirection.OUTGOING,
                        status = if (trySend) BusinessMessageStatus.SENT else BusinessMessageStatus.PENDING,
                        channel = channel.name
                    )
                )
                // A send that was not attempted or threw is stored with PENDING status and counted
                // as failed.
                if (trySend) sent.incrementAndGet() else failed.incrementAndGet()
            }
        }
    }
    // completed counts every finished recipient whatever the outcome. For example, the 7th of 20
    // to finish publishes "Dispatched 7/20 messages...".
    val donePlus = completed.incrementAndGet()
    progress.value = BroadcastProgress(
        completed = donePlus,
        total = total,
        message = "Dispatched $donePlus/$total messages..."
    )
}
