/*
 * Implements a mail client for one account whose settings, per-folder message lists and connection
 * status flags are all stored in a single SharedPreferences instance, with message lists kept as
 * JSON arrays. Outgoing mail is spoken as raw SMTP over sockets (TLS from the start on port 465,
 * or upgraded with STARTTLS) using AUTH LOGIN, and the extension sendEmail falls back to a cloud
 * HTTP endpoint when direct sending fails. Incoming IMAP headers are read over one cached,
 * signed-in connection that callers must use while holding connectionLock, and the result is
 * cached per folder. The connection tests open their own short-lived sockets and record a success
 * flag only if the stored settings still match the ones tested. Deleting, marking read and saving
 * drafts change only the local cache.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collapses every run of CR and LF into one space, so a value placed in an SMTP command or header
 * cannot start a new protocol line; for example "a\r\nb" becomes "a b".
 */
private fun singleLine(value: String): String = value.replace(Regex("[\r\n]+"), " ")

/** Escapes backslashes and quotes for an IMAP quoted string. */
private fun imapQuoted(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")

/**
 * A writer whose println ends each line with CRLF, as SMTP, IMAP and POP3 require, whatever the
 * platform's line separator; it flushes each line.
 */
private fun mailLineWriter(out: OutputStream): PrintWriter = object : PrintWriter(OutputStreamWriter(out), true) {
    // PrintWriter.println(x) prints x and then calls println(), so overriding println() makes
    // every println end with CRLF; the explicit flush puts each command on the wire before the
    // caller blocks in readLine for the reply.
    override fun println() {
        print("\r\n")
        flush()
    }
}

/**
 * Normalizes CRLF and lone CR to LF, splits into lines, rejoins them with CRLF and adds a dot
 * before any line that starts with one, so a body line "." cannot end the DATA section early;
 * "a\r\n.b" becomes "a\r\n..b". The result has no trailing CRLF, so the caller appends one.
 */
private fun dotStuffBody(value: String): String =
    value.replace("\r\n", "\n").replace("\r", "\n").split("\n")
        .joinToString("\r\n") { if (it.startsWith(".")) ".$it" else it }

/**
 * Tries direct SMTP with the stored settings, falls back to the cloud endpoint when SMTP did not
 * confirm delivery, and on either success puts the message first in the cached SENT list; returns
 * (success, user-facing message). The parameter order differs from the member sendEmail (isHtml is
 * third here), and when both apply, Kotlin resolves a call to the member.
 */
suspend fun ImapPop3MailService.sendEmail(
    to: String, 
    subject: String, 
    isHtml: Boolean, 
    body: String, 
    priority: String
): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // The recipient check only requires a non-blank value containing "@"; anything else is left to
    // the server.
    val targetRecipient = to.trim()
    if (targetRecipient.isBlank() || !targetRecipient.contains("@")) {
        return@withContext Pair(false, "Please specify a valid recipient email address.")
    }
    // A blank subject becomes "(No Subject)", and the same value is used for the header, the cloud
    // payload and the SENT cache.
    val cleanSubject = subject.trim().ifBlank { "(No Subject)" }

    // Retrieve login credentials
    val conf = getConfig()
    // The sender address falls back from the SMTP username to the incoming username and then to a
    // fixed placeholder, so it is never blank.
    val fromAddrRaw = conf.smtpUsername.ifBlank { conf.username }.ifBlank { "notifications@mailer.example" }
    // The host always ends up non-blank, and a port of zero or below becomes 465, so only the
    // credentials decide whether direct SMTP is attempted.
    val smtpHostRaw = conf.smtpHost.ifBlank { "smtp.gmail.com" }
    val smtpPortVal = if (conf.smtpPort > 0) conf.smtpPort else 465
    val smtpUsernameRaw = conf.smtpUsername.ifBlank { conf.username }
    // An empty SMTP password falls back to the incoming-mail password, matching the username
    // fallback above.
    val smtpPasswordRaw = conf.smtpPassword.ifBlank { conf.password }
    // Only these line-collapsed copies go into SMTP commands and headers; the raw values are what
    // the cloud payload and the SENT cache receive.
    val smtpFromAddr = singleLine(fromAddrRaw)
    val smtpRecipient = singleLine(targetRecipient)
    val smtpSubject = singleLine(cleanSubject)

    // sentViaSmtp decides whether the fallback runs, and smtpError keeps the SMTP failure text so
    // it can be reported if the fallback also fails.
    var sentViaSmtp = false
    var smtpError = ""

    // --- 1. Attempt Direct SMTP Dispatch ---
    if (smtpHostRaw.isNotBlank() && smtpUsernameRaw.isNotBlank() && smtpPasswordRaw.isNotBlank()) {
        // The socket is held outside the try so the finally block can close it on every path,
        // including a failed connect or handshake.
        var socket: Socket? = null
        try {
            // TLS from the first byte is used only when SSL is enabled and the port is 465; any
            // other port starts plain and is upgraded below only when SSL is enabled, so with SSL
            // off the whole session stays unencrypted.
            if (conf.smtpUseSsl && smtpPortVal == 465) {
                val sslFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                val sslSocket = sslFactory.createSocket() as SSLSocket
                // The socket is assigned before connecting so it is closed even if connect or
                // startHandshake throws.
                socket = sslSocket
                sslSocket.connect(InetSocketAddress(smtpHostRaw, smtpPortVal), 12000)
                sslSocket.startHandshake()
            } else {
                socket = Socket()
                socket.connect(InetSocketAddress(smtpHostRaw, smtpPortVal), 12000)
            }

            // reader and writer are vars because STARTTLS replaces them with streams on the TLS
            // socket.
            var reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            var writer = mailLineWriter(socket.getOutputStream())

            // The greeting line is consumed and not checked; a refusing server shows up later as a
            // failed AUTH or RCPT reply.
            fun readGreeting() { reader.readLine() }
            // Reads a multi-line reply until the final "NNN " line or end of stream
            fun readMultiLine(): String {
                var line: String
                while (reader.readLine().also { line = it ?: "" } != null) {
                    // Lines like "250-SIZE" continue the reply and "250 HELP" ends it, because the
                    // fourth character of the last line is a space; at end of stream the loop
                    // stops and "" is returned.
                    if (line.length >= 4 && line[3] == ' ') break
                }
                return line
            }

            readGreeting()
            writer.println("EHLO mailer.example")
            readMultiLine()

            // The STARTTLS upgrade runs only when SSL is enabled on a port other than 465; a reply
            // not starting with 220 throws, which the catch turns into smtpError.
            if (conf.smtpUseSsl && smtpPortVal != 465) {
                writer.println("STARTTLS")
                val tlsReply = reader.readLine() ?: ""
                if (!tlsReply.startsWith("220")) error("STARTTLS unavailable: $tlsReply")
                val tlsFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                // The TLS socket wraps the already connected plain socket, and autoClose true
                // makes closing it close the underlying one; the outer socket variable still names
                // the plain socket, which the finally block closes.
                val tlsSocket = tlsFactory.createSocket(socket, smtpHostRaw, smtpPortVal, true) as SSLSocket
                tlsSocket.startHandshake()
                // The old reader is dropped after the upgrade; nothing read before the handshake
                // is carried over to the encrypted stream.
                reader = BufferedReader(InputStreamReader(tlsSocket.getInputStream()))
                writer = mailLineWriter(tlsSocket.getOutputStream())
                // SMTP requires a fresh EHLO after the TLS handshake, because the server discards
                // what it learned from the earlier one.
                writer.println("EHLO mailer.example")
                readMultiLine()
            }

            // AUTH LOGIN expects a 334 prompt, then the Base64 username, another prompt, then the
            // Base64 password, and 235 on success; NO_WRAP keeps each encoded value on one line.
            writer.println("AUTH LOGIN")
            val loginResp = reader.readLine() ?: ""
            if (loginResp.startsWith("334")) {
                writer.println(Base64.encodeToString(smtpUsernameRaw.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                // The prompt after the username is read but not checked; only the reply after the
                // password decides success.
                reader.readLine()
                writer.println(Base64.encodeToString(smtpPasswordRaw.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                val authResp = reader.readLine() ?: ""
                if (authResp.startsWith("235")) {
                    // The MAIL FROM reply is read only to keep replies in step; the RCPT reply
                    // below decides whether to continue.
                    writer.println("MAIL FROM:<$smtpFromAddr>")
                    reader.readLine()

                    writer.println("RCPT TO:<$smtpRecipient>")
                    val rcptResp = reader.readLine() ?: ""
                    // Both 250 and 251 (accepted for forwarding) let the message continue to DATA.
                    if (rcptResp.startsWith("250") || rcptResp.startsWith("251")) {
                        writer.println("DATA")
                        // The DATA reply (normally 354) is consumed without a check before the
                        // message text is sent.
                        reader.readLine()

                        // Locale.ENGLISH keeps day and month names in English whatever the device
                        // locale is, as mail Date headers require.
                        val dateNow = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(Date())
                        // The Message-ID combines the current millisecond time with a random UUID,
                        // so two sends in the same millisecond still differ.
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
                        // Only a priority equal to "HIGH" in any case adds headers; every other
                        // value adds no priority header at all.
                        if (prioritySafe.equals("HIGH", true)) {
                            builder.append("X-Priority: 1 (Highest)\r\n")
                            builder.append("Importance: High\r\n")
                        }
                        // The empty line separates headers from body; after the body comes CRLF
                        // and then a lone "." line that ends DATA. A body ending in a newline
                        // leaves an empty last line, so one blank line comes before the
                        // terminator.
                        builder.append("\r\n")
                        builder.append(bodySafe).append("\r\n")
                        builder.append(".\r\n")

                        // print does not go through println, so the explicit flush is what sends
                        // the message.
                        writer.print(builder.toString())
                        writer.flush()

                        // This reads the server's reply to the end-of-data line; only a 250 counts
                        // as delivered.
                        val finalResp = reader.readLine() ?: ""
                        // QUIT is sent without waiting for its reply; the finally block closes the
                        // socket.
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
            // Any exception, including a refused STARTTLS, is kept as text and the cloud fallback
            // still runs.
            smtpError = "SMTP direct dispatch error: ${e.localizedMessage}"
        } finally {
            try {
                socket?.close()
            } catch (e: Exception) {
                SafeLog.w("ImapPop3MailService", "Something in this part did not work", e)
            }
        }
    }

    // Reached when SMTP was skipped for missing credentials, was refused, or threw.
    if (!sentViaSmtp) {
        // --- 2. Fallback: Send via Cloud API Proxy ---
        try {
            // The endpoint URL and session token come from AppConfig; the request is a JSON POST
            // with 15-second connect and read timeouts.
            val apiUrl = AppConfig.getCloudApiUrl()
            val url = URL(apiUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doOutput = true

            // Without a session token the method returns at once with a sign-in message, and any
            // earlier smtpError text is not shown.
            val token = AppConfig.currentCloudSessionToken()
            if (token.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("X-App-Token", token)
            } else {
                return@withContext Pair(false, "Failed to send email: you are not signed in.")
            }

            // The payload carries the raw, not line-collapsed, values plus the SMTP settings; host
            // and port are always present because both were defaulted above.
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

            // use closes the request stream after writing; reading responseCode then sends the
            // request and waits for the reply.
            connection.outputStream.use { os ->
                os.write(json.toString().toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            // A 2xx body comes from inputStream, anything else from errorStream, which can be null
            // and then gives "".
            val responseString = if (responseCode in 200..299) {
                connection.inputStream.bufferedReader().readText()
            } else {
                connection.errorStream?.bufferedReader()?.readText() ?: ""
            }

            // Success requires a JSON body with "success": true; a body that is not JSON counts as
            // failure.
            val success = try {
                val respJson = JSONObject(responseString)
                respJson.optBoolean("success", false)
            } catch (e: Exception) {
                false
            }

            if (!success) {
                // The error text is the JSON "error" field, or else the HTTP code and body. When
                // the body is not JSON, an SMTP error takes precedence; for example, a 502 with
                // HTML after an SMTP "Auth failed" reports the SMTP text.
                val errorMessage = try {
                    val errJson = JSONObject(responseString)
                    errJson.optString("error").ifBlank { "HTTP $responseCode: $responseString" }
                } catch (ex: Exception) {
                    if (smtpError.isNotBlank()) smtpError else "HTTP $responseCode: $responseString"
                }
                return@withContext Pair(false, "Failed to send email: $errorMessage")
            }
        } catch (e: Exception) {
            // A network or I/O failure during the fallback also reports the SMTP error first when
            // there is one, since that is usually the more specific cause.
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
    // Reached only after SMTP returned 250 or the cloud replied success; the new message goes
    // first so the list stays newest first. The whole SENT list is read, changed and written back
    // without a lock.
    val currentSent = getCachedMessages("SENT").toMutableList()
    currentSent.add(0, newSentMsg)
    saveCachedMessages("SENT", currentSent)
    Pair(true, "✅ Email sent successfully to $targetRecipient!")
}

/**
 * Holds the preferences store and at most one cached IMAP connection per instance; the connection
 * is shared across calls and protected by connectionLock.
 */
class ImapPop3MailService(private val context: Context) {

    /**
     * Created on first access under the name "imap_webmail_secure_prefs"; settings, status flags
     * and every folder cache are keys in this one store.
     */
    private val prefs: SharedPreferences by lazy {
        SecureEncryptedPreferencesFactory.create(context, "imap_webmail_secure_prefs")
    }

    // One open, authenticated mailbox connection reused across calls. It is reopened when the
    // account changes, the connection idles too long, or it fails.
    private class MailboxConnection(
        val config: ImapAccountConfig,
        val socket: Socket,
        val reader: BufferedReader,
        val writer: PrintWriter
    ) {
        /**
         * Tags run A1, A2, … per connection so each tagged reply can be matched to its command; a
         * new connection starts again at A1.
         */
        private var tagCounter = 0
        fun nextTag(): String = "A${++tagCounter}"
        /**
         * Set after a successful LOGIN so later reads on the same connection skip signing in.
         */
        var isSignedIn = false
        var selectedFolder: String? = null
        /**
         * Holds the EXISTS count from the most recent SELECT, which sets the range of the next
         * FETCH.
         */
        var existsCount = 0
        /**
         * Set at creation and after each successful read; ensureMailboxConnection reopens the
         * connection once this is older than the idle limit.
         */
        var lastUsedAtMillis = System.currentTimeMillis()

        fun closeQuietly() {
            try { socket.close() } catch (e: Exception) { SafeLog.w("ImapPop3MailService", "Something in this part did not work", e) }
        }
    }

    /**
     * Volatile so a reader sees the latest reference; the shown callers change it only while
     * holding connectionLock.
     */
    @Volatile
    private var mailboxConnection: MailboxConnection? = null
    /**
     * Monitor held for the full command and reply exchange on the shared connection, so two
     * callers cannot interleave commands and read each other's replies.
     */
    private val connectionLock = Any()
    // Drop the cached connection if it has been idle longer than this.
    private val connectionIdleLimitMillis: Long = 10 * 60 * 1000L

    /**
     * Connects with a 12-second timeout, reads the greeting and returns an unsigned connection; on
     * any failure it closes whatever was opened and returns null, which callers treat as
     * unreachable.
     */
    private fun openMailboxConnection(cfg: ImapAccountConfig): MailboxConnection? {
        var socket: Socket? = null
        try {
            // IMAP uses TLS from the first byte when useSsl is true; otherwise the connection
            // stays plain, since no STARTTLS is issued here.
            socket = if (cfg.useSsl) {
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                val tlsSocket = factory.createSocket() as SSLSocket
                tlsSocket.connect(InetSocketAddress(cfg.host, cfg.port), 12000)
                tlsSocket.startHandshake()
                tlsSocket
            } else {
                Socket().also { it.connect(InetSocketAddress(cfg.host, cfg.port), 12000) }
            }
            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            val writer = mailLineWriter(socket.getOutputStream())
            // The greeting is consumed so the first reply read later belongs to LOGIN; its content
            // is not checked.
            reader.readLine() // server greeting
            return MailboxConnection(cfg, socket, reader, writer)
        } catch (e: Exception) {
            SafeLog.w("ImapPop3MailService", "Something in this part did not work", e)
            socket?.let { try { it.close() } catch (closeError: Exception) { SafeLog.w("ImapPop3MailService", "Something in this part did not work", closeError) } }
            return null
        }
    }

    /** Returns the live mailbox connection, reopening it if it went stale or the account changed. */
    private fun ensureMailboxConnection(cfg: ImapAccountConfig): MailboxConnection? {
        // Reads the volatile field once so every check below applies to the same object.
        val existing = mailboxConnection
        // Reuse needs matching host, port, username and SSL flag, and idle time within the limit.
        // The password is not compared, but saveConfig closes the connection anyway. Idle for 11
        // minutes means 660000 > 600000 ms, so the connection is reopened.
        return if (existing != null &&
            existing.config.host == cfg.host &&
            existing.config.port == cfg.port &&
            existing.config.username == cfg.username &&
            existing.config.useSsl == cfg.useSsl &&
            System.currentTimeMillis() - existing.lastUsedAtMillis <= connectionIdleLimitMillis
        ) {
            existing
        } else {
            // The stale connection is closed before a new one opens; the cache then holds the new
            // connection, or null if opening failed.
            existing?.closeQuietly()
            mailboxConnection = null
            openMailboxConnection(cfg).also { mailboxConnection = it }
        }
    }

    /**
     * Defaults to the cached connection. The cache is cleared only when the target is that same
     * object, so closing an older connection cannot drop a newer one that replaced it.
     */
    private fun closeMailboxConnection(connection: MailboxConnection? = mailboxConnection) {
        // With no argument and nothing cached this returns without doing anything, so calling it
        // twice is harmless.
        val target = connection ?: mailboxConnection ?: return
        if (mailboxConnection === target) mailboxConnection = null
        target.closeQuietly()
    }

    /**
     * Outcome of a single folder sync over a reused connection.
     *  - [Messages]: sync worked; empty when the folder has no mail.
     *  - [Refused]: the server explicitly rejected LOGIN/SELECT (bad credentials, missing mailbox).
     *  - [Unreachable]: couldn't connect or the sync failed; the cached connection is discarded.
     */
    private sealed class FolderRead {
        /**
         * Messages are in server fetch order, oldest sequence number first; fetchRecentEmails
         * reverses them.
         */
        class Messages(val messages: List<WebmailMessage>) : FolderRead()
        class Refused(val reason: String) : FolderRead()
        object Unreachable : FolderRead()
    }

    /** Reads the latest message headers of a folder over the shared connection, used by [fetchRecentEmails]. */
    private fun readFolderOverConnection(cfg: ImapAccountConfig, folderName: String): FolderRead {
        // A null from ensureMailboxConnection means nothing could be opened, reported as
        // Unreachable so the caller retries once.
        val connection = ensureMailboxConnection(cfg) ?: return FolderRead.Unreachable
        val reader = connection.reader
        val writer = connection.writer
        return try {
            // LOGIN runs once per connection; after that only SELECT and FETCH are sent.
            if (!connection.isSignedIn) {
                // Quote the credentials so a password containing a space/quote can't alter the command.
                val user = imapQuoted(cfg.username)
                // A password ab"c is sent as "ab\"c", and a backslash is doubled, so the quoted
                // string keeps its meaning.
                val pass = imapQuoted(cfg.password)
                val loginTag = connection.nextTag()
                writer.println("$loginTag LOGIN \"$user\" \"$pass\"")
                var signedIn = false
                // Up to 11 lines are read looking for the tagged result, skipping untagged lines;
                // running out of lines, end of stream, NO and BAD all count as a refused sign-in.
                for (i in 0..10) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("$loginTag OK", ignoreCase = true)) {
                        signedIn = true; break
                    }
                    if (line.startsWith("$loginTag NO", ignoreCase = true) ||
                        line.startsWith("$loginTag BAD", ignoreCase = true)) break
                }
                // The connection is closed on refusal so the next call starts with a fresh socket
                // and login.
                if (!signedIn) {
                    closeMailboxConnection(connection)
                    return FolderRead.Refused("Your mailbox did not accept the sign-in. Check your email and password in Settings.")
                }
                connection.isSignedIn = true
            }

            // Select on every read so the message count includes newly arrived mail.
            run {
                val selectTag = connection.nextTag()
                // The folder name goes between quotes exactly as given; no escaping is applied to
                // it.
                writer.println("$selectTag SELECT \"$folderName\"")
                var selectOk = false
                var exists = 0
                // Up to 16 lines are read; a line such as "* 42 EXISTS" sets exists from its
                // second word, and a non-numeric word gives 0.
                for (i in 0..15) {
                    val line = reader.readLine() ?: break
                    if (line.contains("EXISTS", ignoreCase = true)) {
                        val parts = line.trim().split(" ")
                        if (parts.size >= 2) exists = parts[1].toIntOrNull() ?: 0
                    }
                    if (line.startsWith("$selectTag OK", ignoreCase = true)) { selectOk = true; break }
                    if (line.startsWith("$selectTag NO", ignoreCase = true) ||
                        line.startsWith("$selectTag BAD", ignoreCase = true)) break
                }
                // Without a tagged OK in those lines the folder counts as refused and the
                // connection is closed.
                if (!selectOk) {
                    closeMailboxConnection(connection)
                    return FolderRead.Refused("We couldn't open that folder on your mailbox.")
                }
                connection.selectedFolder = folderName
                connection.existsCount = exists
            }

            val messages = ArrayList<WebmailMessage>()
            val total = connection.existsCount
            if (total > 0) {
                // Fetches the last 16 messages: a total of 40 gives 25:40, while a total of 10
                // gives 1:10 because the start never drops below 1.
                val startSeq = (total - 15).coerceAtLeast(1)
                val fetchTag = connection.nextTag()
                // BODY.PEEK leaves the server's \Seen flag unchanged, and only the four header
                // fields are requested.
                writer.println("$fetchTag FETCH $startSeq:$total (BODY.PEEK[HEADER.FIELDS (SUBJECT FROM TO DATE)])")

                // curId starts at the highest sequence number and is replaced by the number in
                // each "* n FETCH" line, so ids are IMAP sequence numbers, which shift when
                // messages are removed.
                var curId = total.toString()
                var curSub = ""
                var curFrom = ""
                var curTo = ""
                var curDate = ""
                // Reads until the tagged completion line or end of stream, with no line cap, so a
                // server that never sends the tag keeps this loop waiting.
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("$fetchTag ", ignoreCase = true)) break
                    if (line.startsWith("* ")) {
                        if (line.contains("FETCH")) {
                            // From "* 25 FETCH (BODY[HEADER.FIELDS …] {98}" this takes "25"; an
                            // empty result falls back to a random UUID.
                            val parsedId = line.substringAfter("* ").substringBefore(" FETCH").trim()
                            curId = parsedId.ifBlank { UUID.randomUUID().toString() }
                        }
                    }
                    // Header lines are recognised anywhere in the fetch output; only the text on
                    // the same line is kept, so a folded continuation line is ignored.
                    if (line.startsWith("Subject: ", ignoreCase = true)) { curSub = line.removePrefix("Subject: ").trim() }
                    if (line.startsWith("From: ", ignoreCase = true)) { curFrom = line.removePrefix("From: ").trim() }
                    if (line.startsWith("To: ", ignoreCase = true)) { curTo = line.removePrefix("To: ").trim() }
                    if (line.startsWith("Date: ", ignoreCase = true)) { curDate = line.removePrefix("Date: ").trim() }

                    // A line starting with ")" ends one message's literal; the message is added
                    // only if a From or Subject was seen, and the fields are reset only after an
                    // add.
                    if (line.trim() == ")" || line.startsWith(")")) {
                        if (curFrom.isNotBlank() || curSub.isNotBlank()) {
                            messages.add(
                                WebmailMessage(
                                    id = curId,
                                    subject = curSub.ifBlank { "(No Subject)" },
                                    sender = curFrom.ifBlank { "Unknown Sender" },
                                    recipient = curTo.ifBlank { cfg.username },
                                    timestamp = parseMailDate(curDate),
                                    body = "Preview only. Open this message in your mailbox to read it in full.",
                                    folder = folderName,
                                    isRead = false
                                )
                            )
                            curSub = ""; curFrom = ""; curTo = ""; curDate = ""
                        }
                    }
                }
            }

            // The idle clock is refreshed only after a complete successful read, so a failed read
            // never extends the connection's life.
            connection.lastUsedAtMillis = System.currentTimeMillis()
            FolderRead.Messages(messages)
        } catch (e: Exception) {
            // Any I/O or parse failure discards the connection so the next attempt reconnects from
            // scratch.
            SafeLog.w("ImapPop3MailService", "Something in this part did not work", e) // Discard the connection so the next call reconnects.
            closeMailboxConnection(connection)
            FolderRead.Unreachable
        }
    }

    /**
     * Each field has its own default (IMAP, imap.gmail.com:993 with SSL, INBOX, smtp.gmail.com:465
     * with SSL); a stored protocol name that is not a MailProtocol value falls back to IMAP.
     */
    fun getConfig(): ImapAccountConfig {
        val protocolStr = prefs.getString("mail_protocol", "IMAP") ?: "IMAP"
        val protocol = try {
            MailProtocol.valueOf(protocolStr)
        } catch (e: Exception) {
            MailProtocol.IMAP
        }
        return ImapAccountConfig(
            protocol = protocol,
            host = prefs.getString("mail_host", "imap.gmail.com") ?: "imap.gmail.com",
            port = prefs.getInt("mail_port", 993),
            username = prefs.getString("mail_username", "") ?: "",
            password = prefs.getString("mail_password", "") ?: "",
            useSsl = prefs.getBoolean("mail_use_ssl", true),
            syncIntervalMinutes = prefs.getInt("mail_sync_interval", 15),
            isConnected = prefs.getBoolean("mail_is_connected", false),
            lastSyncTimestamp = prefs.getLong("mail_last_sync", 0L),
            folder = prefs.getString("mail_active_folder", "INBOX") ?: "INBOX",
            smtpHost = prefs.getString("mail_smtp_host", "smtp.gmail.com") ?: "smtp.gmail.com",
            smtpPort = prefs.getInt("mail_smtp_port", 465),
            smtpUsername = prefs.getString("mail_smtp_username", "") ?: "",
            smtpPassword = prefs.getString("mail_smtp_password", "") ?: "",
            smtpUseSsl = prefs.getBoolean("mail_smtp_use_ssl", true),
            isSmtpConnected = prefs.getBoolean("mail_smtp_is_connected", false)
        )
    }

    /**
     * Host, usernames and passwords are trimmed before storing, while the folder is stored as
     * given; apply updates the in-memory values at once and writes to disk in the background.
     */
    fun saveConfig(config: ImapAccountConfig) {
        prefs.edit()
            .putString("mail_protocol", config.protocol.name)
            .putString("mail_host", config.host.trim())
            .putInt("mail_port", config.port)
            .putString("mail_username", config.username.trim())
            .putString("mail_password", config.password.trim())
            .putBoolean("mail_use_ssl", config.useSsl)
            .putInt("mail_sync_interval", config.syncIntervalMinutes)
            .putBoolean("mail_is_connected", config.isConnected)
            .putLong("mail_last_sync", config.lastSyncTimestamp)
            .putString("mail_active_folder", config.folder)
            .putString("mail_smtp_host", config.smtpHost.trim())
            .putInt("mail_smtp_port", config.smtpPort)
            .putString("mail_smtp_username", config.smtpUsername.trim())
            .putString("mail_smtp_password", config.smtpPassword.trim())
            .putBoolean("mail_smtp_use_ssl", config.smtpUseSsl)
            .putBoolean("mail_smtp_is_connected", config.isSmtpConnected)
            .apply()
        // Drop the open connection so it is reopened with the new settings.
        synchronized(connectionLock) { closeMailboxConnection() }
    }

    // A test writes only its own flags, and only while the stored settings are still the ones tested.
    private fun stillStored(tested: ImapAccountConfig): Boolean = getConfig().copy(
        isConnected = tested.isConnected, lastSyncTimestamp = tested.lastSyncTimestamp,
        isSmtpConnected = tested.isSmtpConnected
    ) == tested

    /**
     * Uses its own socket, not the cached connection, so a test never changes shared connection
     * state; the socket is always closed in finally.
     */
    suspend fun testConnection(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val config = getConfig()
        // The three checks run in order and return the first missing field without any network
        // access.
        if (config.host.isBlank()) {
            return@withContext Pair(false, "Incoming Mail Server Host is required (e.g. imap.gmail.com).")
        }
        if (config.username.isBlank()) {
            return@withContext Pair(false, "Username / Email address is required.")
        }
        if (config.password.isBlank()) {
            return@withContext Pair(false, "Password or App Password is required.")
        }

        var socket: Socket? = null
        return@withContext try {
            if (config.useSsl) {
                val socketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                val sslSocket = socketFactory.createSocket() as SSLSocket
                socket = sslSocket
                // Connects with a 10-second timeout here, shorter than the 12 seconds used for
                // mailbox reads.
                sslSocket.connect(InetSocketAddress(config.host, config.port), 10000)
                sslSocket.startHandshake()
            } else {
                val plainSocket = Socket()
                socket = plainSocket
                plainSocket.connect(InetSocketAddress(config.host, config.port), 10000)
            }

            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            val writer = mailLineWriter(socket.getOutputStream())

            // 1. Read greeting banner
            val greeting = reader.readLine() ?: "Server connected"

            // IMAP is tested with LOGIN, and any other protocol value with the POP3 USER/PASS
            // sequence.
            if (config.protocol == MailProtocol.IMAP) {
                // 2. Perform LOGIN on the IMAP port. Quote the creds so a space/quote in the
                //    password can't alter the command; success only on a tagged OK.
                val username = imapQuoted(config.username)
                val password = imapQuoted(config.password)
                // Fixed tags A001 and A002 are enough because the socket is fresh and carries only
                // these two commands.
                writer.println("A001 LOGIN \"$username\" \"$password\"")
                var loggedIn = false
                var rejectReason = ""
                // Up to 15 lines are read; with no tagged result in that span, loggedIn stays
                // false and the generic message is shown.
                for (i in 0..14) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("A001 OK", ignoreCase = true)) {
                        loggedIn = true; break
                    }
                    if (line.startsWith("A001 NO", ignoreCase = true) ||
                        line.startsWith("A001 BAD", ignoreCase = true)) {
                        // "A001 NO Invalid credentials" gives the reason "NO Invalid credentials".
                        rejectReason = line.removePrefix("A001 ").trim()
                        break
                    }
                }
                // LOGOUT is sent without reading its reply, and a write failure here is only
                // logged, so it cannot change the result.
                try { writer.println("A002 LOGOUT") } catch (e: Exception) { SafeLog.w("ImapPop3MailService", "Something in this part did not work", e) }
                if (loggedIn) {
                    // The connected flag and last sync time are written only if the stored
                    // settings still equal the tested ones, ignoring the status fields, so saving
                    // other settings during the test is not marked as connected.
                    if (stillStored(config)) prefs.edit().putBoolean("mail_is_connected", true)
                        .putLong("mail_last_sync", System.currentTimeMillis()).apply()
                    Pair(true, "✅ Connected to IMAP Server successfully!\nServer Banner: $greeting")
                } else {
                    val why = rejectReason.ifBlank {
                        "Authentication rejected. If using Gmail/Outlook, please use an App Password."
                    }
                    Pair(false, "❌ IMAP Login Failed: $why")
                }
            } else {
                // 2. POP3 Login sequence (USER / PASS); success only on a +OK.
                writer.println("USER ${config.username}")
                // The USER reply is consumed without a check; only the reply to PASS decides the
                // result.
                reader.readLine() // `+OK user accepted`
                writer.println("PASS ${config.password}")
                val passReply = reader.readLine() ?: ""
                writer.println("QUIT")
                // Only a +OK reply to PASS counts as success, in any case.
                if (passReply.startsWith("+OK", ignoreCase = true)) {
                    if (stillStored(config)) prefs.edit().putBoolean("mail_is_connected", true)
                        .putLong("mail_last_sync", System.currentTimeMillis()).apply()
                    Pair(true, "✅ Connected to POP3 Server successfully!\n$greeting")
                } else {
                    Pair(false, "❌ POP3 Login Failed: $passReply")
                }
            }
        } catch (e: Exception) {
            // When the exception has no message, the host and port are shown instead.
            Pair(false, "Connection error: ${e.localizedMessage ?: "Unable to connect to ${config.host}:${config.port}"}")
        } finally {
            socket?.let { try { it.close() } catch (e: Exception) { SafeLog.w("ImapPop3MailService", "Something in this part did not work", e) } }
        }
    }

    /**
     * Runs greeting, EHLO, optional STARTTLS and AUTH LOGIN on its own socket, then sends QUIT
     * without sending mail; the host, port and credentials get the same fallbacks as sendEmail.
     */
    suspend fun testSmtpConnection(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val config = getConfig()
        val smtpHost = config.smtpHost.ifBlank { "smtp.gmail.com" }
        // A port of zero or below becomes 465, so the SSL check below can still pick TLS from the
        // first byte.
        val smtpPort = if (config.smtpPort > 0) config.smtpPort else 465
        val smtpUsername = config.smtpUsername.ifBlank { config.username }
        val smtpPassword = config.smtpPassword.ifBlank { config.password }

        if (smtpHost.isBlank()) {
            return@withContext Pair(false, "Outgoing SMTP Host is required (e.g. smtp.gmail.com, smtp.office365.com).")
        }
        if (smtpUsername.isBlank() || smtpPassword.isBlank()) {
            return@withContext Pair(false, "Outgoing SMTP Username and Password are required.")
        }

        var socket: Socket? = null
        return@withContext try {
            // SMTP SSL Port 465 is SSL Socket; Port 587 starts as plain socket and issues STARTTLS
            if (config.smtpUseSsl && smtpPort == 465) {
                val socketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                val sslSocket = socketFactory.createSocket() as SSLSocket
                socket = sslSocket
                sslSocket.connect(InetSocketAddress(smtpHost, smtpPort), 10000)
                sslSocket.startHandshake()
            } else {
                val plainSocket = Socket()
                socket = plainSocket
                plainSocket.connect(InetSocketAddress(smtpHost, smtpPort), 10000)
            }

            var reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            var writer = mailLineWriter(socket.getOutputStream())

            // 1. Read initial greeting (must start with 220)
            val greeting = reader.readLine() ?: ""
            // A greeting other than 220 ends the test; the finally block still closes the socket.
            if (!greeting.startsWith("220")) {
                return@withContext Pair(false, "SMTP server did not return 220 greeting: $greeting")
            }

            // 2. Send EHLO
            writer.println("EHLO mail-client.example")
            // Read EHLO capabilities lines
            while (true) {
                val line = reader.readLine() ?: break
                // Stops at the last line of the multi-line EHLO reply, whose fourth character is a
                // space, or at end of stream.
                if (line.length >= 4 && line[3] == ' ') break
            }

            // 3. Initiate STARTTLS if on port 587, or if SSL is set on a port other than 465
            if (smtpPort == 587 || (config.smtpUseSsl && smtpPort != 465)) {
                // Port 587 always upgrades, even with SSL off; port 25 with SSL off stays plain,
                // and port 2525 with SSL on upgrades.
                writer.println("STARTTLS")
                val tlsReply = reader.readLine() ?: ""
                if (!tlsReply.startsWith("220")) {
                    return@withContext Pair(false, "SMTP server did not accept STARTTLS: $tlsReply")
                }
                if (tlsReply.startsWith("220")) {
                    val socketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    // Wraps the connected plain socket, and autoClose true lets closing either
                    // socket close the connection.
                    val tlsSocket = socketFactory.createSocket(socket, smtpHost, smtpPort, true) as SSLSocket
                    tlsSocket.startHandshake()

                    // Continue the session over the encrypted stream.
                    reader = BufferedReader(InputStreamReader(tlsSocket.getInputStream()))
                    writer = mailLineWriter(tlsSocket.getOutputStream())

                    // Resend EHLO on TLS connection
                    writer.println("EHLO mail-client.example")
                    while (true) {
                        val line = reader.readLine() ?: break
                        if (line.length >= 4 && line[3] == ' ') break
                    }
                }
            }

            // 4. Authenticate using AUTH LOGIN
            writer.println("AUTH LOGIN")
            // After AUTH LOGIN the server must prompt with 334 before each Base64 value; any other
            // reply ends the test with that reply text.
            val userPrompt = reader.readLine() ?: ""
            if (!userPrompt.startsWith("334")) {
                return@withContext Pair(false, "SMTP AUTH LOGIN rejected: $userPrompt")
            }

            // toByteArray() with no argument encodes as UTF-8 in Kotlin, the same as the explicit
            // charset in the extension sendEmail.
            val b64User = Base64.encodeToString(smtpUsername.toByteArray(), Base64.NO_WRAP)
            writer.println(b64User)

            val passPrompt = reader.readLine() ?: ""
            if (!passPrompt.startsWith("334")) {
                return@withContext Pair(false, "SMTP username rejected: $passPrompt")
            }

            val b64Pass = Base64.encodeToString(smtpPassword.toByteArray(), Base64.NO_WRAP)
            writer.println(b64Pass)

            // 235 is the only reply that counts as authenticated.
            val finalLoginReply = reader.readLine() ?: ""
            // QUIT is sent before the result is checked, and its reply is never read.
            writer.println("QUIT")

            if (finalLoginReply.startsWith("235")) {
                // Only the SMTP flag is recorded, again only when the stored settings match the
                // tested ones.
                if (stillStored(config)) prefs.edit().putBoolean("mail_smtp_is_connected", true).apply()
                Pair(true, "✅ Connected to SMTP Outgoing Server successfully!\n$greeting")
            } else {
                Pair(false, "❌ SMTP Authentication Failed: $finalLoginReply")
            }
        } catch (e: Exception) {
            Pair(false, "SMTP connection error: ${e.localizedMessage ?: "Unable to connect to $smtpHost:$smtpPort"}")
        } finally {
            socket?.let { try { it.close() } catch (e: Exception) { SafeLog.w("ImapPop3MailService", "Something in this part did not work", e) } }
        }
    }

    /**
     * Sends directly over SMTP with no cloud fallback and without adding anything to the SENT
     * cache; unlike the extension, it checks each reply and sends QUIT before returning on a
     * rejection.
     */
    suspend fun sendEmail(
        to: String,
        subject: String,
        body: String,
        priority: String = "NORMAL",
        isHtml: Boolean = false
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val config = getConfig()
        val smtpHost = config.smtpHost.ifBlank { "smtp.gmail.com" }
        val smtpPort = if (config.smtpPort > 0) config.smtpPort else 465
        val smtpUsername = config.smtpUsername.ifBlank { config.username }
        val smtpPassword = config.smtpPassword.ifBlank { config.password }

        if (to.isBlank()) return@withContext Pair(false, "Recipient email address is required.")
        // `to` goes unchanged into RCPT TO and the To header, so a CR or LF in it is rejected
        // rather than allowed to start a new command.
        if (to.any { it == '\r' || it == '\n' }) return@withContext Pair(false, "Recipient email address is invalid.")
        if (smtpHost.isBlank()) return@withContext Pair(false, "SMTP Host is required.")
        if (smtpUsername.isBlank() || smtpPassword.isBlank()) {
            return@withContext Pair(false, "SMTP credentials are required. Configure SMTP username/password in Settings.")
        }

        var socket: Socket? = null
        return@withContext try {
            // Port 465 with SSL enabled uses TLS from the start; every other case starts plain.
            if (config.smtpUseSsl && smtpPort == 465) {
                val socketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                val sslSocket = socketFactory.createSocket() as SSLSocket
                socket = sslSocket
                sslSocket.connect(InetSocketAddress(smtpHost, smtpPort), 10000)
                sslSocket.startHandshake()
            } else {
                val plainSocket = Socket()
                socket = plainSocket
                plainSocket.connect(InetSocketAddress(smtpHost, smtpPort), 10000)
            }

            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            val writer = mailLineWriter(socket.getOutputStream())

            // Greeting
            val greeting = reader.readLine() ?: ""
            // The greeting must start with 220, as in testSmtpConnection.
            if (!greeting.startsWith("220")) {
                return@withContext Pair(false, "SMTP server did not return 220 greeting: $greeting")
            }

            writer.println("EHLO mail-client.example")
            while (true) {
                val line = reader.readLine() ?: break
                if (line.length >= 4 && line[3] == ' ') break
            }

            // activeReader and activeWriter point to the plain streams until STARTTLS replaces
            // them; every command after this uses them.
            var activeWriter = writer
            var activeReader = reader

            // STARTTLS if 587, or if SSL is set on a port other than 465
            if (smtpPort == 587 || (config.smtpUseSsl && smtpPort != 465)) {
                // Port 587 with SSL off still upgrades, the same rule as in testSmtpConnection.
                activeWriter.println("STARTTLS")
                val tlsReply = activeReader.readLine() ?: ""
                if (!tlsReply.startsWith("220")) {
                    return@withContext Pair(false, "SMTP server did not accept STARTTLS: $tlsReply")
                }
                if (tlsReply.startsWith("220")) {
                    val socketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    // The plain socket stays in `socket`, and closing it in finally also tears
                    // down the TLS layer.
                    val tlsSocket = socketFactory.createSocket(socket, smtpHost, smtpPort, true) as SSLSocket
                    tlsSocket.startHandshake()
                    
                    activeReader = BufferedReader(InputStreamReader(tlsSocket.getInputStream()))
                    activeWriter = mailLineWriter(tlsSocket.getOutputStream())
                    
                    activeWriter.println("EHLO mail-client.example")
                    while (true) {
                        val line = activeReader.readLine() ?: break
                        if (line.length >= 4 && line[3] == ' ') break
                    }
                }
            }

            // AUTH LOGIN
            activeWriter.println("AUTH LOGIN")
            // Each 334 prompt must arrive before the next Base64 value is sent.
            val userPrompt = activeReader.readLine() ?: ""
            if (!userPrompt.startsWith("334")) {
                return@withContext Pair(false, "SMTP AUTH LOGIN rejected: $userPrompt")
            }

            val b64User = Base64.encodeToString(smtpUsername.toByteArray(), Base64.NO_WRAP)
            activeWriter.println(b64User)

            val passPrompt = activeReader.readLine() ?: ""
            if (!passPrompt.startsWith("334")) {
                return@withContext Pair(false, "SMTP username rejected: $passPrompt")
            }

            val b64Pass = Base64.encodeToString(smtpPassword.toByteArray(), Base64.NO_WRAP)
            activeWriter.println(b64Pass)

            val loginReply = activeReader.readLine() ?: ""
            // On a failed login QUIT is sent before returning; the socket is closed by finally
            // either way.
            if (!loginReply.startsWith("235")) {
                activeWriter.println("QUIT")
                return@withContext Pair(false, "❌ SMTP Authentication Failed: $loginReply")
            }

            // MAIL FROM
            activeWriter.println("MAIL FROM:<$smtpUsername>")
            // The sender address is the SMTP username and must be acknowledged with 250.
            val mailFromReply = activeReader.readLine() ?: ""
            if (!mailFromReply.startsWith("250")) {
                activeWriter.println("QUIT")
                return@withContext Pair(false, "❌ MAIL FROM command rejected: $mailFromReply")
            }

            // RCPT TO
            activeWriter.println("RCPT TO:<$to>")
            val rcptReply = activeReader.readLine() ?: ""
            // Only 250 is accepted here, while the extension also accepts 251.
            if (!rcptReply.startsWith("250")) {
                activeWriter.println("QUIT")
                return@withContext Pair(false, "❌ RCPT TO command rejected: $rcptReply")
            }

            // DATA
            activeWriter.println("DATA")
            val dataReply = activeReader.readLine() ?: ""
            // 354 is the server's invitation to send the message text; anything else stops before
            // any header is written.
            if (!dataReply.startsWith("354")) {
                activeWriter.println("QUIT")
                return@withContext Pair(false, "❌ DATA command rejected: $dataReply")
            }

            // Format headers and email content
            val messageId = "<${UUID.randomUUID()}@mail-client.example>"
            // The MIME type is combined with a UTF-8 charset when the Content-Type header is
            // written.
            val mimeType = if (isHtml) "text/html" else "text/plain"
            
            activeWriter.println("Message-ID: $messageId")
            // From and To carry the username and recipient without angle brackets; no Date header
            // is written here.
            activeWriter.println("From: $smtpUsername")
            activeWriter.println("To: $to")
            // The subject has CR and LF runs collapsed to a space so it stays one header line.
            activeWriter.println("Subject: ${subject.replace(Regex("[\\r\\n]+"), " ")}")
            
            // Add priority headers if High
            if (priority.uppercase() == "HIGH") {
                // HIGH in any case adds priority 1 headers; every other value writes explicit
                // normal priority headers, unlike the extension, which writes none.
                activeWriter.println("X-Priority: 1")
                activeWriter.println("Importance: High")
            } else {
                activeWriter.println("X-Priority: 3")
                activeWriter.println("Importance: Normal")
            }
            
            activeWriter.println("Content-Type: $mimeType; charset=UTF-8")
            // The blank line ends the headers, so every line after it is body.
            activeWriter.println("") // blank line
            // Each body line is sent with CRLF and a leading dot doubled; "hi\n.x" is sent as "hi"
            // and "..x", and a trailing newline gives an empty last line.
            body.split("\r\n", "\n", "\r").forEach { line ->
                activeWriter.println(if (line.startsWith(".")) ".$line" else line)
            }
            // A lone dot ends the message text, and the server then replies with the final result.
            activeWriter.println(".") // termination line

            // 250 here means the server accepted the message for delivery.
            val finalSendReply = activeReader.readLine() ?: ""
            activeWriter.println("QUIT")

            if (finalSendReply.startsWith("250")) {
                Pair(true, "✅ Email successfully sent to $to!")
            } else {
                Pair(false, "❌ Failed to send message content: $finalSendReply")
            }
        } catch (e: Exception) {
            Pair(false, "SMTP send execution error: ${e.localizedMessage ?: "Unable to dispatch email to $to"}")
        } finally {
            socket?.let { try { it.close() } catch (e: Exception) { SafeLog.w("ImapPop3MailService", "Something in this part did not work", e) } }
        }
    }

    /**
     * Cache first: a non-empty cached folder is returned without network access unless
     * forceRefresh is set, and an empty cache always triggers a sync.
     */
    suspend fun fetchRecentEmails(folderName: String = "INBOX", forceRefresh: Boolean = false): WebmailFetchResult = withContext(Dispatchers.IO) {
        val config = getConfig()
        val storedCache = getCachedMessages(folderName)
        if (storedCache.isNotEmpty() && !forceRefresh) {
            return@withContext WebmailFetchResult.Loaded(storedCache)
        }

        // NotConnected is returned only when no successful test is recorded and no username is
        // stored; a stored username alone is enough to try a sync.
        if (!config.isConnected && config.username.isBlank()) {
            return@withContext WebmailFetchResult.NotConnected
        }

        // Mailbox sync over the shared, authenticated connection (serialized by [connectionLock]).
        // An empty folder stays empty and a broken connection surfaces as an error.
        if (config.protocol != MailProtocol.IMAP) {
            // Only IMAP is synced; a POP3 account gets an error message instead of a read.
            return@withContext WebmailFetchResult.Failed("This mailbox can't be read yet. Check your connection details in Settings.")
        }

        // At most two reads: a transport failure on the first closes the connection and retries
        // once with a new one.
        for (attempt in 0 until 2) {
            // The lock is held for the whole read, covering login, select and fetch, so no other
            // caller's commands interleave on the shared connection.
            val read = synchronized(connectionLock) { readFolderOverConnection(config, folderName) }
            when (read) {
                is FolderRead.Messages -> {
                    if (read.messages.isNotEmpty()) {
                        // Reversing puts the highest sequence number, usually the newest mail,
                        // first; the folder cache is replaced by this list.
                        val ordered = read.messages.reversed()
                        saveCachedMessages(folderName, ordered)
                        return@withContext WebmailFetchResult.Loaded(ordered)
                    }
                    // Reachable mailbox with no mail — an empty state.
                    return@withContext WebmailFetchResult.Loaded(emptyList())
                }
                is FolderRead.Refused ->
                    return@withContext WebmailFetchResult.Failed(read.reason)
                // Unreachable has already closed the connection or never opened one, so this close
                // finds nothing and returns, and the loop then reconnects.
                FolderRead.Unreachable -> {
                    // Transport fault: discard the (already-closed) connection and reconnect once.
                    synchronized(connectionLock) { closeMailboxConnection() }
                }
            }
            // First attempt was a transport fault — loop once more to reconnect. A second
            // transport fault falls through to the failure below.
        }
        WebmailFetchResult.Failed("We couldn't reach your mailbox. Check your connection and try again.")
    }

    /**
     * Works only on the local cache: the message leaves its folder and goes first in TRASH with
     * its folder changed. Deleting from TRASH removes it from the cache only, and an unknown id
     * rewrites the list unchanged and adds nothing to TRASH.
     */
    fun deleteMessage(folder: String, messageId: String) {
        val current = getCachedMessages(folder)
        val msgToDelete = current.find { it.id == messageId }
        val filtered = current.filter { it.id != messageId }
        saveCachedMessages(folder, filtered)

        if (folder != "TRASH" && msgToDelete != null) {
            val trashCache = getCachedMessages("TRASH").toMutableList()
            trashCache.add(0, msgToDelete.copy(folder = "TRASH"))
            saveCachedMessages("TRASH", trashCache)
        }
    }

    /**
     * Changes only the cached copy; every entry with a matching id gets the new flag, and the
     * server is not told.
     */
    fun markAsRead(folder: String, messageId: String, isRead: Boolean) {
        val current = getCachedMessages(folder)
        val updated = current.map { msg ->
            if (msg.id == messageId) msg.copy(isRead = isRead) else msg
        }
        saveCachedMessages(folder, updated)
    }

    /**
     * Creates a new cached draft on each call and returns its id; saving the same text twice
     * leaves two drafts.
     */
    fun saveDraft(
        to: String,
        subject: String,
        body: String
    ): String {
        // The id is "draft_" plus the first 8 characters of a random UUID, so it is fresh on each
        // call.
        val draftId = "draft_${UUID.randomUUID().toString().take(8)}"
        val draftMessage = WebmailMessage(
            id = draftId,
            subject = subject.ifBlank { "(Draft)" },
            sender = getConfig().username.ifBlank { "Me" },
            recipient = to,
            timestamp = System.currentTimeMillis(),
            body = body,
            folder = "DRAFTS",
            isRead = true
        )

        // Since draftId was just generated, the filter removes an entry only if one happens to
        // share that id; the new draft then goes first.
        val currentDrafts = getCachedMessages("DRAFTS").filter { it.id != draftId }
        val updatedDrafts = listOf(draftMessage) + currentDrafts
        saveCachedMessages("DRAFTS", updatedDrafts)
        return draftId
    }

    /**
     * Tries each pattern in order with English names and returns the first match in epoch
     * milliseconds; blank or unparseable input gives the current time, which places such a message
     * as just received.
     */
    private fun parseMailDate(dateStr: String): Long {
        if (dateStr.isBlank()) return System.currentTimeMillis()
        val formats = listOf(
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss"
        )
        for (fmt in formats) {
            try {
                val sdf = SimpleDateFormat(fmt, Locale.ENGLISH)
                // parse reads from the start of the text and may stop before its end, so trailing
                // text such as a zone comment in parentheses does not stop the first pattern
                // matching.
                val date = sdf.parse(dateStr)
                if (date != null) return date.time
            } catch (e: Exception) {
                SafeLog.w("ImapPop3MailService", "Something in this part did not work", e)
            }
        }
        // Reached only after all four patterns failed, each failure having been logged.
        return System.currentTimeMillis()
    }

    /**
     * Each folder is stored under its own "cached_emails_" key; a missing key gives an empty list,
     * and any missing field takes its default.
     */
    fun getCachedMessages(folder: String): List<WebmailMessage> {
        val json = prefs.getString("cached_emails_$folder", null) ?: return emptyList()
        val list = mutableListOf<WebmailMessage>()
        try {
            val array = JSONArray(json)
            // A malformed entry throws out of this loop, so the method returns the messages read
            // before it and drops the rest.
            for (i in 0 until array.length()) {
                val messageJson = array.getJSONObject(i)
                list.add(
                    WebmailMessage(
                        id = messageJson.optString("id", UUID.randomUUID().toString()),
                        subject = messageJson.optString("subject", "(No Subject)"),
                        sender = messageJson.optString("sender", "Unknown"),
                        recipient = messageJson.optString("recipient", ""),
                        timestamp = messageJson.optLong("timestamp", System.currentTimeMillis()),
                        body = messageJson.optString("body", ""),
                        folder = messageJson.optString("folder", folder),
                        isRead = messageJson.optBoolean("isRead", false),
                        hasAttachments = messageJson.optBoolean("hasAttachments", false),
                        priority = messageJson.optString("priority", "NORMAL")
                    )
                )
            }
        } catch (e: Exception) {
            SafeLog.w("ImapPop3MailService", "Something in this part did not work", e)
        }
        return list
    }

    /**
     * Replaces the whole stored list for the folder with this one; a failure while building the
     * JSON is logged and leaves the stored value unchanged.
     */
    fun saveCachedMessages(folder: String, messages: List<WebmailMessage>) {
        try {
            val array = JSONArray()
            for (msg in messages) {
                val messageJson = JSONObject()
                messageJson.put("id", msg.id)
                messageJson.put("subject", msg.subject)
                messageJson.put("sender", msg.sender)
                messageJson.put("recipient", msg.recipient)
                messageJson.put("timestamp", msg.timestamp)
                messageJson.put("body", msg.body)
                messageJson.put("folder", msg.folder)
                messageJson.put("isRead", msg.isRead)
                messageJson.put("hasAttachments", msg.hasAttachments)
                messageJson.put("priority", msg.priority)
                array.put(messageJson)
            }
            // apply updates the in-memory preferences at once, so a getCachedMessages call right
            // after sees the new list.
            prefs.edit().putString("cached_emails_$folder", array.toString()).apply()
        } catch (e: Exception) {
            SafeLog.w("ImapPop3MailService", "Something in this part did not work", e)
        }
    }
}
