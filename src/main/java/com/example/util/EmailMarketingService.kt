/*
 * Stores an email-sending setup in encrypted preferences and uses it to send mail through
 * SendGrid, Mailgun or a custom HTTP endpoint. getConfig rebuilds an EmailApiConfig from stored
 * keys, and saveConfig writes one back. testConnection and sendEmail both read the stored config
 * first, branch on its provider, and make one blocking OkHttp call on the IO dispatcher. A failed
 * HTTP status is turned into a readable message by providerFailureMessage. Only a successful
 * testConnection writes isConnected = true back to storage.
 */
package com.example.util

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Needs a Context only to open the preferences store, and every call reads that store, so a config
 * saved by one call is what the next call uses.
 */
class EmailMarketingService(private val context: Context) {

    /**
     * The store is opened lazily on first access, so building the service touches neither storage
     * nor the context.
     */
    private val prefs by lazy {
        SecureEncryptedPreferencesFactory.create(context, "email_marketing_secure_prefs")
    }

    fun getConfig(): EmailApiConfig {
        // Every field falls back to a default when its key is absent. A stored provider name that
        // is not an enum constant, such as "FOO", makes valueOf throw, and the catch returns
        // SENDGRID instead.
        return EmailApiConfig(
            provider = try { EmailApiProvider.valueOf(prefs.getString("email_provider", EmailApiProvider.SENDGRID.name) ?: EmailApiProvider.SENDGRID.name) } catch (e: Exception) { EmailApiProvider.SENDGRID },
            apiKey = prefs.getString("email_api_key", "") ?: "",
            fromEmail = prefs.getString("email_from_email", "") ?: "",
            fromName = prefs.getString("email_from_name", "WhoCaller Business") ?: "WhoCaller Business",
            replyToEmail = prefs.getString("email_reply_to", "") ?: "",
            apiEndpoint = prefs.getString("email_api_endpoint", "") ?: "",
            isConnected = prefs.getBoolean("email_is_connected", false)
        )
    }

    /**
     * Trims every text field before saving. A blank sender name is stored as the same fixed
     * default that getConfig uses, so a round trip never yields an empty name.
     */
    fun saveConfig(config: EmailApiConfig) {
        prefs.edit()
            .putString("email_provider", config.provider.name)
            .putString("email_api_key", config.apiKey.trim())
            .putString("email_from_email", config.fromEmail.trim())
            .putString("email_from_name", config.fromName.trim().ifBlank { "WhoCaller Business" })
            .putString("email_reply_to", config.replyToEmail.trim())
            .putString("email_api_endpoint", config.apiEndpoint.trim())
            .putBoolean("email_is_connected", config.isConnected)
            .apply()
    }

    // Translates a provider's HTTP failure code into a user-facing message
    // that names the provider and says what the user can do about it.
    private fun providerName(provider: EmailApiProvider): String = when (provider) {
        // The display names below are inserted into the failure messages built by
        // providerFailureMessage.
        EmailApiProvider.SENDGRID -> "SendGrid"
        EmailApiProvider.MAILGUN -> "Mailgun"
        // A custom endpoint has no brand, so messages refer to it generically.
        EmailApiProvider.CUSTOM_SMTP_API -> "your email service"
    }

    /**
     * The action text is inserted after "We could not", so callers pass a verb phrase such as
     * "connect your email account" or "send that email".
     */
    private fun providerFailureMessage(provider: EmailApiProvider, code: Int, action: String): String {
        val name = providerName(provider)
        // Each known status picks its own sentence, and any 5xx code shares one. For example,
        // (MAILGUN, 503, "send that email") gives "We could not send that email: Mailgun had a
        // problem on their side…", while 400 falls to the else branch and shows "(error 400)".
        return when (code) {
            401, 403 -> "We could not $action: $name did not accept those details. Check them and try again."
            404 -> "We could not $action: $name could not find that account. Check the details and try again."
            408 -> "We could not $action: $name took too long to answer. Please try again in a moment."
            429 -> "We could not $action: $name is sending too much right now. Please wait a moment and try again."
            in 500..599 -> "We could not $action: $name had a problem on their side. Please try again in a moment."
            else -> "We could not $action: $name said no (error $code). Check the details and try again."
        }
    }

    /**
     * One client is shared by every call from this instance. A call fails with an exception, not a
     * status code, if it stays past these timeouts, and the catch blocks below handle it.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun markConnected(tested: EmailApiConfig) {
        if (getConfig().copy(isConnected = tested.isConnected) == tested) {
            prefs.edit().putBoolean("email_is_connected", true).apply()
        }
    }

    /**
     * Returns (success, message for the user). The blocking execute() calls run on Dispatchers.IO
     * so the caller's thread is never blocked.
     */
    suspend fun testConnection(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val config = getConfig()
        // Every provider needs both values, so this check happens before any network call.
        if (config.apiKey.isBlank() || config.fromEmail.isBlank()) {
            return@withContext Pair(false, "API Key and Sender Email are required.")
        }

        try {
            when (config.provider) {
                EmailApiProvider.SENDGRID -> {
                    val request = Request.Builder()
                        .url("$sendGridApiUrl/v3/user/profile")
                        .addHeader("Authorization", "Bearer ${config.apiKey}")
                        .get()
                        .build()
                    // use closes the response whichever branch is taken, which releases the
                    // connection back to the shared client.
                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            // Sets only the stored connected flag, and only if the stored config
                            // is still the one tested. A failed test leaves the stored flag as it was.
                            markConnected(config)
                            Pair(true, "✅ SendGrid API Connected Successfully!")
                        } else {
                            Pair(false, providerFailureMessage(EmailApiProvider.SENDGRID, response.code, "connect your email account"))
                        }
                    }
                }
                EmailApiProvider.MAILGUN -> {
                    // For Mailgun, the endpoint field holds the sending domain, which becomes part
                    // of the request path, not a full URL.
                    val domain = config.apiEndpoint.trim()
                    if (domain.isBlank()) return@withContext Pair(false, "Mailgun domain is required (e.g., mg.yourdomain.com)")
                    
                    // Mailgun uses HTTP Basic auth with the literal user "api" and the API key as
                    // the password.
                    val credential = Credentials.basic("api", config.apiKey)
                    val request = Request.Builder()
                        .url("$mailgunApiUrl/v3/$domain/messages")
                        .addHeader("Authorization", credential)
                        .get()
                        .build()
                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            markConnected(config)
                            Pair(true, "✅ Mailgun API Connected Successfully!")
                        } else {
                            Pair(false, providerFailureMessage(EmailApiProvider.MAILGUN, response.code, "connect your email account"))
                        }
                    }
                }
                EmailApiProvider.CUSTOM_SMTP_API -> {
                    val endpoint = config.apiEndpoint.trim()
                    if (endpoint.isBlank()) return@withContext Pair(false, "API Endpoint URL is required.")
                    
                    // Test ping posted to the custom endpoint
                    val testJson = JSONObject().apply {
                        // The custom endpoint gets a small JSON ping that carries the sender
                        // address, and any 2xx reply counts as connected.
                        put("action", "test_connection")
                        put("from", config.fromEmail)
                    }
                    val request = Request.Builder()
                        .url(endpoint)
                        .addHeader("Authorization", "Bearer ${config.apiKey}")
                        .post(testJson.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            markConnected(config)
                            Pair(true, "✅ Custom Email API Connected Successfully!")
                        } else {
                            Pair(false, providerFailureMessage(EmailApiProvider.CUSTOM_SMTP_API, response.code, "connect your email account"))
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the coroutine stops it, instead of
            // becoming an ordinary failed result in the catch below.
            throw e
        } catch (e: Exception) {
            // Log the real error, but show the caller only a generic message.
            SafeLog.e("EmailMarketingService", "Test connection failed", e)
            // The exception details go only to the log, and the caller always gets this fixed
            // text.
            Pair(false, "We couldn't reach your email service. Please check your connection and try again.")
        }
    }

    /**
     * Returns an EmailSendResult holding a success flag, a message id (null on failure) and an
     * error text. Unlike testConnection, it does not check or change isConnected, so it only needs
     * an API key and sender address to be stored.
     */
    suspend fun sendEmail(toEmail: String, toName: String, subject: String, htmlBody: String, plainText: String): EmailSendResult = withContext(Dispatchers.IO) {
        val config = getConfig()
        if (config.apiKey.isBlank() || config.fromEmail.isBlank()) {
            return@withContext EmailSendResult(false, null, "Email API not configured.")
        }

        // A minimal check that the address has an "@" and is not blank, not full address
        // validation.
        if (toEmail.isBlank() || !toEmail.contains("@")) {
            return@withContext EmailSendResult(false, null, "Invalid recipient email address.")
        }

        try {
            when (config.provider) {
                EmailApiProvider.SENDGRID -> {
                    // Builds the SendGrid v3 body: personalizations[0].to[0] holds the recipient,
                    // with name only when given, then from, an optional reply_to, subject and
                    // content.
                    val root = JSONObject()
                    val personalizations = JSONArray()
                    val personalization = JSONObject()
                    val toArray = JSONArray()
                    val recipient = JSONObject().apply {
                        put("email", toEmail)
                        if (toName.isNotBlank()) put("name", toName)
                    }
                    toArray.put(recipient)
                    personalization.put("to", toArray)
                    personalizations.put(personalization)
                    root.put("personalizations", personalizations)

                    val from = JSONObject().apply {
                        put("email", config.fromEmail)
                        put("name", config.fromName)
                    }
                    root.put("from", from)
                    if (config.replyToEmail.isNotBlank()) {
                        root.put("reply_to", JSONObject().apply { put("email", config.replyToEmail) })
                    }
                    root.put("subject", subject)

                    val contentArray = JSONArray()
                    val plainContent = JSONObject().apply {
                        put("type", "text/plain")
                        // The text/plain part is always sent first. When plainText is blank, the
                        // HTML source itself is reused as the plain text.
                        put("value", if (plainText.isBlank()) htmlBody else plainText)
                    }
                    contentArray.put(plainContent)
                    // The text/html part is added only when there is HTML, so a plain-text-only
                    // email has one content entry.
                    if (htmlBody.isNotBlank()) {
                        val htmlContent = JSONObject().apply {
                            put("type", "text/html")
                            put("value", htmlBody)
                        }
                        contentArray.put(htmlContent)
                    }
                    root.put("content", contentArray)

                    val request = Request.Builder()
                        .url("$sendGridApiUrl/v3/mail/send")
                        .addHeader("Authorization", "Bearer ${config.apiKey}")
                        .post(root.toString().toRequestBody("application/json".toMediaType()))
                        .build()

                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            // The id comes from the X-Message-Id response header. If the header is
                            // missing, an id is made from "sg_" plus the current time in
                            // milliseconds.
                            val messageId = response.header("X-Message-Id") ?: "sg_${System.currentTimeMillis()}"
                            EmailSendResult(true, messageId)
                        } else {
                            EmailSendResult(false, null, providerFailureMessage(EmailApiProvider.SENDGRID, response.code, "send that email"))
                        }
                    }
                }
                EmailApiProvider.MAILGUN -> {
                    // Unlike testConnection, this branch does not check for a blank domain before
                    // building the URL.
                    val domain = config.apiEndpoint.trim()
                    // Mailgun takes form fields, and the sender and recipient are written as "Name
                    // <address>" strings.
                    val formBuilder = FormBody.Builder()
                        .add("from", "${config.fromName} <${config.fromEmail}>")
                        .add("to", "$toName <$toEmail>")
                        .add("subject", subject)
                        .add("text", if (plainText.isBlank()) htmlBody else plainText)
                    
                    if (htmlBody.isNotBlank()) {
                        formBuilder.add("html", htmlBody)
                    }
                    if (config.replyToEmail.isNotBlank()) {
                        // The reply-to address is sent as the h:Reply-To form field only when one
                        // is configured.
                        formBuilder.add("h:Reply-To", config.replyToEmail)
                    }

                    // Same Basic credential as the Mailgun connection test.
                    val credential = Credentials.basic("api", config.apiKey)
                    val request = Request.Builder()
                        .url("$mailgunApiUrl/v3/$domain/messages")
                        .addHeader("Authorization", credential)
                        .post(formBuilder.build())
                        .build()

                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val bodyStr = response.body?.string() ?: "{}"
                            val json = JSONObject(bodyStr)
                            // Reads the id from the JSON reply. A missing body is treated as "{}",
                            // and a missing id gives an empty string through optString, so success
                            // can come with an empty id.
                            EmailSendResult(true, json.optString("id"))
                        } else {
                            EmailSendResult(false, null, providerFailureMessage(EmailApiProvider.MAILGUN, response.code, "send that email"))
                        }
                    }
                }
                EmailApiProvider.CUSTOM_SMTP_API -> {
                    // JSON payload for the custom endpoint
                    val root = JSONObject()
                    // All fields are sent as given, including blank text or HTML. No fallback is
                    // applied here.
                    root.put("from_email", config.fromEmail)
                    root.put("from_name", config.fromName)
                    root.put("to_email", toEmail)
                    root.put("to_name", toName)
                    root.put("subject", subject)
                    root.put("html", htmlBody)
                    root.put("text", plainText)

                    // The stored endpoint is used as it was saved, without the trim applied in
                    // testConnection.
                    val request = Request.Builder()
                        .url(config.apiEndpoint)
                        .addHeader("Authorization", "Bearer ${config.apiKey}")
                        .post(root.toString().toRequestBody("application/json".toMediaType()))
                        .build()

                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            // The reply body is never read, so the id is always "custom_" plus the
                            // current time in milliseconds.
                            EmailSendResult(true, "custom_${System.currentTimeMillis()}")
                        } else {
                            // This branch reports the raw status code and does not use
                            // providerFailureMessage.
                            EmailSendResult(false, null, "Custom API error ${response.code}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // This catch also covers JSON parsing and bad URLs. The exception message, or a fixed
            // fallback when it is null, becomes the error text returned to the caller.
            SafeLog.e("EmailMarketingService", "Send email failed", e)
            EmailSendResult(false, null, e.message ?: "Failed to send email")
        }
    }

    private companion object {
        /** SendGrid's API host; the setting `whocaller.sendgridApiUrl` points runs and tests elsewhere. */
        val sendGridApiUrl: String
            get() = System.getProperty("whocaller.sendgridApiUrl")?.trimEnd('/')?.takeIf { it.isNotBlank() }
                ?: "https://api.sendgrid.com"

        /** Mailgun's API host; the setting `whocaller.mailgunApiUrl` points runs and tests elsewhere. */
        val mailgunApiUrl: String
            get() = System.getProperty("whocaller.mailgunApiUrl")?.trimEnd('/')?.takeIf { it.isNotBlank() }
                ?: "https://api.mailgun.net"
    }
}
