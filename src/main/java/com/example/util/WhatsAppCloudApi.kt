/*
 * WhatsAppCloudApiService's WhatsApp Business Cloud API side: the account's credentials
 * (WhatsAppApiConfig, kept in the encrypted store), the connection test (the Graph API's phone
 * number record) and the text message send, whose outcome is written to the business inbox
 * (whatsapp_business_messages). The Graph API's address is the setting
 * `whocaller.whatsappGraphApiUrl` (default https://graph.facebook.com).
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessMessageDirection
import com.example.data.model.BusinessMessageStatus
import com.example.data.model.WhatsAppBusinessMessageEntity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val WA_PREFS = "whatsapp_cloud_api_secure_prefs"

/** The credentials last read or saved; the test and the send use them. */
@Volatile
private var activeWhatsAppConfig = WhatsAppApiConfig()

private val whatsAppHttp by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
}

private val graphApiUrl: String
    get() = System.getProperty("whocaller.whatsappGraphApiUrl")?.trimEnd('/')?.takeIf { it.isNotBlank() }
        ?: "https://graph.facebook.com"

/** Reads the saved credentials and makes them the ones in use. */
fun WhatsAppCloudApiService.getConfig(context: Context): WhatsAppApiConfig {
    val prefs = SecureEncryptedPreferencesFactory.create(context, WA_PREFS)
    return WhatsAppApiConfig(
        phoneNumberId = prefs.getString("wa_phone_number_id", "") ?: "",
        wabaId = prefs.getString("wa_waba_id", "") ?: "",
        accessToken = prefs.getString("wa_access_token", "") ?: "",
        apiVersion = prefs.getString("wa_api_version", "v20.0") ?: "v20.0",
        webhookVerifyToken = prefs.getString("wa_webhook_verify_token", "") ?: "",
        isConnected = prefs.getBoolean("wa_is_connected", false),
    ).also { activeWhatsAppConfig = it }
}

/** Saves the credentials (trimmed) and makes them the ones in use. */
fun WhatsAppCloudApiService.saveConfig(context: Context, config: WhatsAppApiConfig) {
    val trimmed = config.copy(phoneNumberId = config.phoneNumberId.trim(), wabaId = config.wabaId.trim(), accessToken = config.accessToken.trim(),
        apiVersion = config.apiVersion.trim().ifBlank { "v20.0" }, webhookVerifyToken = config.webhookVerifyToken.trim())
    SecureEncryptedPreferencesFactory.create(context, WA_PREFS).edit()
        .putString("wa_phone_number_id", trimmed.phoneNumberId)
        .putString("wa_waba_id", trimmed.wabaId)
        .putString("wa_access_token", trimmed.accessToken)
        .putString("wa_api_version", trimmed.apiVersion)
        .putString("wa_webhook_verify_token", trimmed.webhookVerifyToken)
        .putBoolean("wa_is_connected", trimmed.isConnected)
        .apply()
    activeWhatsAppConfig = trimmed
}

/** Asks the Graph API for the business phone number; returns (connected, message for the user). */
suspend fun WhatsAppCloudApiService.testConnection(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    val config = activeWhatsAppConfig
    if (config.phoneNumberId.isBlank() || config.accessToken.isBlank()) {
        return@withContext false to "The phone number ID and the access token are required."
    }
    try {
        val request = Request.Builder()
            .url("$graphApiUrl/${config.apiVersion}/${config.phoneNumberId}?fields=display_phone_number,verified_name")
            .header("Authorization", "Bearer ${config.accessToken}")
            .get().build()
        whatsAppHttp.newCall(request).execute().use { response ->
            val body = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            if (activeWhatsAppConfig == config) activeWhatsAppConfig = config.copy(isConnected = response.isSuccessful)
            if (response.isSuccessful) {
                true to "Connected to WhatsApp Business: ${body.optString("verified_name")} ${body.optString("display_phone_number")}".trim()
            } else {
                false to "WhatsApp refused the credentials: ${body.optJSONObject("error")?.optString("message") ?: "HTTP ${response.code}"}"
            }
        }
    } catch (e: Exception) {
        SafeLog.w("WhatsAppCloudApi", "The connection test did not reach WhatsApp", e)
        false to "We couldn't reach WhatsApp. Check your connection and try again."
    }
}

/**
 * Sends [text] to [phone] from the business number and writes the outcome to the business inbox
 * under [contactName]; succeeds with WhatsApp's message id.
 */
suspend fun WhatsAppCloudApiService.sendTextMessage(
    phone: String,
    text: String,
    contactName: String,
    db: WhoCallerDatabase,
): Result<String> = withContext(Dispatchers.IO) {
    val config = activeWhatsAppConfig
    val to = PhoneNumberNormalizer.formatForWhatsApp(phone).ifBlank { phone.filter(Char::isDigit) }
    val result = if (config.phoneNumberId.isBlank() || config.accessToken.isBlank()) {
        Result.failure(IllegalStateException("Connect WhatsApp Business in its settings first."))
    } else try {
        val payload = JSONObject().put("messaging_product", "whatsapp").put("to", to).put("type", "text")
            .put("text", JSONObject().put("body", text))
        val request = Request.Builder()
            .url("$graphApiUrl/${config.apiVersion}/${config.phoneNumberId}/messages")
            .header("Authorization", "Bearer ${config.accessToken}")
            .post(payload.toString().toRequestBody("application/json".toMediaType())).build()
        whatsAppHttp.newCall(request).execute().use { response ->
            val body = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            val id = body.optJSONArray("messages")?.optJSONObject(0)?.optString("id").orEmpty()
            if (response.isSuccessful && id.isNotBlank()) Result.success(id)
            else Result.failure(IllegalStateException(body.optJSONObject("error")?.optString("message") ?: "HTTP ${response.code}"))
        }
    } catch (e: Exception) {
        SafeLog.w("WhatsAppCloudApi", "The message did not reach WhatsApp", e)
        Result.failure(e)
    }
    db.whatsAppBusinessDao().insertMessage(
        WhatsAppBusinessMessageEntity(
            wamid = result.getOrDefault(""),
            phoneNumber = phone,
            contactName = contactName,
            messageBody = text,
            direction = BusinessMessageDirection.OUTGOING,
            status = if (result.isSuccess) BusinessMessageStatus.SENT else BusinessMessageStatus.FAILED,
        )
    )
    result
}
