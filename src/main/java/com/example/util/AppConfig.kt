/*
 * Where the app's own backend is and how to talk to it. Every cloud feature posts to one endpoint,
 * `cloudApiUrl?action=<name>`, through the client built here; a few features call other hosts of
 * the app's own (sign-in, the voice helper, scratch coupons, vault files, the update manifest),
 * all under the reserved `.example` domain in the code.
 *
 * The backend's address is a setting, read in this order: [customApiUrl] (set at run time, e.g. by
 * the previews), the system property `whocaller.backendUrl`, the build's BuildConfig.BACKEND_URL
 * (`mvn -Dwhocaller.backendUrl=…`), else the coded default. When the address comes from a setting,
 * requests to the app's other own hosts go to that address too (same path and query), so runs and
 * tests reach one local stand-in instead of a fixed host. Certificate pins for https hosts come from
 * the system property `whocaller.certificatePins` (`host=sha256/…` pairs, comma-separated); plain
 * http (the loopback stand-in) is never pinned.
 */
package com.example.util

import android.content.Context
import com.example.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object AppConfig {
    private const val TAG = "AppConfig"

    /** The coded address of the backend's single endpoint. */
    private const val DEFAULT_CLOUD_API_URL = "https://api.app-service.example/api.php"

    /** The domain every own host of the app sits under in the code. */
    private const val OWN_DOMAIN = ".example"

    private const val BACKEND_URL_PROPERTY = "whocaller.backendUrl"
    private const val PINS_PROPERTY = "whocaller.certificatePins"

    /** The address set at run time; null or blank falls back to the settings below it. */
    @Volatile
    var customApiUrl: String? = null

    /** Public key of the payment gateway; blank (the default) means checkout is never opened. */
    val razorpayKeyId: String
        get() = System.getProperty("whocaller.razorpayKeyId").orEmpty()

    /** The web client id Google sign-in asks an ID token for; blank (the default) offers no Google sign-in. */
    val googleWebClientId: String
        get() = System.getProperty("whocaller.googleWebClientId").orEmpty()

    /** The `apikey` header of the sign-in endpoints; blank unless a setting gives one. */
    val CLOUD_AUTH_KEY: String
        get() = System.getProperty("whocaller.cloudAuthKey").orEmpty()

    /** The backend address that a setting gives, or null when the coded default is in use. */
    private fun configuredBackendUrl(): String? =
        customApiUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: System.getProperty(BACKEND_URL_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }
            ?: BuildConfig.BACKEND_URL.trim().takeIf { it.isNotEmpty() }

    /** The endpoint every `?action=` request goes to. */
    val cloudApiUrl: String
        get() = configuredBackendUrl() ?: DEFAULT_CLOUD_API_URL

    @JvmName("cloudApiUrlNow")
    fun getCloudApiUrl(): String = cloudApiUrl

    /** The endpoint the sync services post to: the same single endpoint. */
    fun resolvedSyncUrl(): String = cloudApiUrl

    /** The billing portal page, `portal.html` beside the endpoint. */
    fun getDedicatedPortalUrl(context: Context): String =
        cloudApiUrl.substringBeforeLast('/') + "/portal.html"

    /** The signed-in account's cloud session token, or blank when signed out. */
    fun currentCloudSessionToken(): String =
        SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()

    /** True for an address on one of the app's own hosts (or on the configured backend). */
    fun isTrustedAppUrl(url: String): Boolean {
        val host = url.toHttpUrlOrNull()?.host ?: return false
        val backendHost = cloudApiUrl.toHttpUrlOrNull()?.host
        return host == backendHost || host.endsWith(OWN_DOMAIN)
    }

    /**
     * The address a request for one of the app's own hosts goes to: on the configured backend (same
     * path and query) when a setting names one, else as coded. Other addresses are returned as given.
     */
    fun ownHostUrl(url: String): String {
        val parsed = url.toHttpUrlOrNull() ?: return url
        return redirected(parsed).toString()
    }

    private fun redirected(url: HttpUrl): HttpUrl {
        val target = configuredBackendUrl()?.toHttpUrlOrNull() ?: return url
        if (!url.host.endsWith(OWN_DOMAIN) || url.host == target.host) return url
        return url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
    }

    /** Applies [ownHostUrl] to every request of the backend client. */
    private val ownHostRedirect = Interceptor { chain ->
        val request = chain.request()
        val moved = redirected(request.url)
        chain.proceed(if (moved == request.url) request else request.newBuilder().url(moved).build())
    }

    private fun certificatePinner(): CertificatePinner {
        val builder = CertificatePinner.Builder()
        System.getProperty(PINS_PROPERTY).orEmpty().split(',').forEach { entry ->
            val host = entry.substringBefore('=', "").trim()
            val pin = entry.substringAfter('=', "").trim()
            if (host.isNotEmpty() && pin.isNotEmpty()) builder.add(host, pin)
        }
        return builder.build()
    }

    private val baseClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .certificatePinner(certificatePinner())
            .addInterceptor(ownHostRedirect)
            .build()
    }

    /** The client for every backend call: pinned for https, redirected to the configured backend. */
    fun buildPinnedClient(): OkHttpClient = baseClient

    /** The status code and body text of one backend reply. */
    data class BackendAnswer(val code: Int, val body: String)

    /**
     * Sends one request and reads the whole reply. A network failure is tried once more when
     * [retryOnFailure] is set, then thrown.
     */
    @Throws(IOException::class)
    fun executeBackendRequest(
        url: String,
        method: String,
        headers: Map<String, String>,
        body: String? = null,
        retryOnFailure: Boolean = true,
    ): BackendAnswer {
        val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
        val requestBody = when {
            body != null -> body.toRequestBody(contentType?.toMediaTypeOrNull())
            method.equals("GET", ignoreCase = true) || method.equals("HEAD", ignoreCase = true) -> null
            else -> ByteArray(0).toRequestBody(null)
        }
        val request = Request.Builder().url(url).apply {
            headers.forEach { (name, value) -> header(name, value) }
            method(method.uppercase(), requestBody)
        }.build()
        var attempt = 0
        while (true) {
            try {
                baseClient.newCall(request).execute().use { response ->
                    return BackendAnswer(response.code, response.body?.string().orEmpty())
                }
            } catch (e: IOException) {
                attempt++
                if (!retryOnFailure || attempt > 1) throw e
                SafeLog.w(TAG, "Backend request failed once, trying again: ${e.message}")
            }
        }
    }
}
