package com.example.util

import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun singleLine(value: String): String = value.replace(Regex("[\r\n]+"), " ")

private fun dotStuffBody(value: String): String =
    value.replace("\r\n", "\n").replace("\r", "\n").split("\n")
        .joinToString("\r\n") { if (it.startsWith(".")) ".$it" else it }

suspend fun ImapPop3MailService.sendEmail(
    to: String, 
    subject: String, 
    isHtml: Boolean, 
    body: String, 
    priority: String
): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    val targetRecipient = to.trim()
    if (targetRecipient.isBlank() || !targetRecipient.contains("@")) {
        return@withContext Pair(false, "Please specify a valid recipient email address.")
    }
    val cleanSubject = subject.trim().ifBlank { "(No Subject)" }

    // Retrieve login credentials
    val conf = getConfig()
    val fromAddrRaw = conf.smtpUsername.ifBlank { conf.username }.ifBlank { "notifications@mailer.example" }
    val smtpHostRaw = conf.smtpHost.ifBlank { "smtp.gmail.com" }
    val smtpPortVal = if (conf.smtpPort > 0) conf.smtpPort else 465
    val smtpUsernameRaw = conf.smtpUsername.ifBlank { conf.username }
    val smtpPasswordRaw = conf.smtpPassword.ifBlank { conf.password }
    val smtpFromAddr = singleLine(fromAddrRaw)
    val smtpRecipient = singleLine(targetRecipient)
    val smtpSubject = singleLine(cleanSubject)

    var sentViaSmtp = false
    var smtpError = ""

    // --- 1. Attempt Direct SMTP Dispatch ---
    if (smtpHostRaw.isNotBlank() && smtpUsernameRaw.isNotBlank() && smtpPasswordRaw.isNotBlank()) {
        var socket: Socket? = null
        try {
            if (conf.smtpUseSsl && smtpPortVal == 465) {
                val sslFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                val sslSocket = sslFactory.createSocket() as SSLSocket
                socket = sslSocket
                sslSocket.connect(InetSocketAddress(smtpHostRaw, smtpPortVal), 12000)
                sslSocket.startHandshake()
            } else {
                socket = Socket()
                socket.connect(InetSocketAddress(smtpHostRaw, smtpPortVal), 12000)
            }

            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            val writer = PrintWriter(OutputStreamWriter(socket.getOutputStream()), true)

            fun readGreeting() { reader.readLine() }
            // Reads a multi-line reply until the final "NNN " line or end of stream
            fun readMultiLine(): String {
                var line: String
                while (reader.readLine().also { line = it ?: "" } != null) {
                    if (line.length >= 4 && line[3] == ' ') break
                }
                return line
            }

            readGreeting()
            writer.println("EHLO mailer.example")
            readMultiLine()

            writer.println("AUTH LOGIN")
            val loginResp = reader.readLine() ?: ""
            if (loginResp.startsWith("334")) {
                writer.println(Base64.encodeToString(smtpUsernameRaw.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                reader.readLine()
                writer.println(Base64.encodeToString(smtpPasswordRaw.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                val authResp = reader.readLine() ?: ""
                if (authResp.startsWith("235")) {
                    writer.println("MAIL FROM:<$smtpFromAddr>")
                    reader.readLine()

                    writer.println("RCPT TO:<$smtpRecipient>")
                    val rcptResp = reader.readLine() ?: ""
                    if (rcptResp.startsWith("250") || rcptResp.startsWith("251")) {
                        writer.println("DATA")
                        reader.readLine()

                        val dateNow = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(Date())
                        val messageId = "<${System.currentTimeMillis()}.${UUID.randomUUID()}@mailer.example>"
                        val contentTypeHdr = if (isHtml) "text/html; charset=UTF-8" else "text/plain; charset=UTF-8"
                        val prioritySafe = priority
                        val bodySafe = dotStuffBody(body)

                        val builder = StringBuilder()
                        builder.append("From: <$smtpFromAddr>\r\n")
                        builder.append("To: <$smtpRecipient>\r\n")
                        builder.append("Subject: $smtpSubject\r\n")
                        builder.append("Date: $dateNow\r\n")
                        builder.append("Message-ID: $messageId\r\n")
                        builder.append("MIME-Version: 1.0\r\n")
                        builder.append("Content-Type: $contentTypeHdr\r\n")
                        if (prioritySafe.equals("HIGH", true)) {
                            builder.append("X-Priority: 1 (Highest)\r\n")
                            builder.append("Importance: High\r\n")
                        }
                        builder.append("\r\n")
                        builder.append(bodySafe).append("\r\n")
                        builder.append(".\r\n")

                        writer.print(builder.toString())
                        writer.flush()

                        val finalResp = reader.readLine() ?: ""
                        writer.println("QUIT")
                        
                        if (finalResp.startsWith("250")) {
                            sentViaSmtp = true
                        } else {
                            smtpError = "SMTP data rejected: $finalResp"
                        }
                    } else {
                        smtpError = "Recipient rejected: $rcptResp"
                    }
                } else {
                    smtpError = "SMTP Auth failed: $authResp"
                }
            } else {
                smtpError = "AUTH LOGIN unavailable: $loginResp"
            }
        } catch (e: Exception) {
            smtpError = "SMTP direct dispatch error: ${e.localizedMessage}"
        } finally {
            try {
                socket?.close()
            } catch (e: Exception) {
                SafeLog.w("ImapPop3MailService", "Something in this part did not work", e)
            }
        }
    }

    if (!sentViaSmtp) {
        // --- 2. Fallback: Send via Cloud API Proxy ---
        try {
            val apiUrl = AppConfig.getCloudApiUrl()
            val url = URL(apiUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doOutput = true

            val token = AppConfig.currentCloudSessionToken()
            if (token.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("X-App-Token", token)
            } else {
                return@withContext Pair(false, "Failed to send email: you are not signed in.")
            }

            val json = JSONObject().apply {
                put("action", "webmail_send_email")
                put("to", targetRecipient)
                put("subject", cleanSubject)
                put("body", body)
                put("from", fromAddrRaw)
                put("priority", priority)
                put("isHtml", isHtml)
                if (smtpHostRaw.isNotBlank()) put("smtpHost", smtpHostRaw)
                if (smtpPortVal > 0) put("smtpPort", smtpPortVal)
                if (smtpUsernameRaw.isNotBlank()) put("smtpUser", smtpUsernameRaw)
                if (smtpPasswordRaw.isNotBlank()) put("smtpPass", smtpPasswordRaw)
            }

            connection.outputStream.use { os ->
                os.write(json.toString().toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            val responseString = if (responseCode in 200..299) {
                connection.inputStream.bufferedReader().readText()
            } else {
                connection.errorStream?.bufferedReader()?.readText() ?: ""
            }

            val success = try {
                val respJson = JSONObject(responseString)
                respJson.optBoolean("success", false)
            } catch (e: Exception) {
                false
            }

            if (!success) {
                val errorMessage = try {
                    val errJson = JSONObject(responseString)
                    errJson.optString("error") ?: "HTTP $responseCode: $responseString"
                } catch (ex: Exception) {
                    if (smtpError.isNotBlank()) smtpError else "HTTP $responseCode: $responseString"
                }
                return@withContext Pair(false, "Failed to send email: $errorMessage")
            }
        } catch (e: Exception) {
            return@withContext if (smtpError.isNotBlank()) {
                Pair(false, "Failed to send email: $smtpError")
            } else {
                Pair(false, "Failed to dispatch email: ${e.localizedMessage}")
            }
        }
    }

    // Success! Store in cached Webmail SENT list
    val newSentMsg = WebmailMessage(
        "sent_" + UUID.randomUUID().toString().take(8),
        cleanSubject,
        fromAddrRaw,
        targetRecipient,
        System.currentTimeMillis(),
        body,
        "SENT",
        true,
        false,
        priority
    )
    val currentSent = getCachedMessages("SENT").toMutableList()
    currentSent.add(0, newSentMsg)
    saveCachedMessages("SENT", currentSent)
    Pair(true, "✅ Email sent successfully to $targetRecipient!")
}
