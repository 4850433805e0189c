/*
 * Keeps a locally stored licence, checks it against a cloud endpoint, and turns local tamper
 * signals into a gate for the paid path, publishing both results as observable state flows.
 * Licence facts live in one encrypted preferences file. activateLicenseOnline writes them all
 * through saveLicenseState, verifyLicenseWithServer records only the server's latest answer and
 * the validation time, and currentLicenseStanding reads them back and hands them to the pure
 * decideLicenseStanding. Tamper signals flow from performAntiTamperAudit, plus an outside runtime
 * status, into evaluateSecurityGate, and its result counts only once publishSecurityDecision has
 * stored it. isPaidPathAllowed combines the two published flows, so it returns false until a gate
 * decision has been published and whenever the published standing is REVOKED.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Debug
import android.provider.Settings
import java.io.File
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * A singleton, so the two state flows below are shared across the process; every caller sees the
 * same last published standing and gate decision.
 */
object LicenseSecurityManager {

    private const val TAG = "LicenseSecurityManager"
    /**
     * Name of the encrypted file that holds every licence key read and written below;
     * revokeLicenseLocally empties this whole file.
     */
    private const val PREFS_FILE = "whocaller_secure_license_vault"

    /**
     * Null means no gate decision has been published yet, which isPaidPathAllowed treats as a
     * refusal.
     */
    private val _securityDecision = MutableStateFlow<SecurityGateDecision?>(null)
    val securityDecision: StateFlow<SecurityGateDecision?> = _securityDecision.asStateFlow()

    /**
     * Starts as UNLICENSED and changes only through publishLicenseStanding, so it can lag behind
     * the stored prefs until currentLicenseStanding or verifyLicenseWithServer runs.
     */
    private val _licenseStanding = MutableStateFlow(LicenseStanding.UNLICENSED)
    val licenseStanding: StateFlow<LicenseStanding> = _licenseStanding.asStateFlow()

    /**
     * Retrieves or initializes the secure EncryptedSharedPreferences storage container.
     */
    internal fun getSecurePrefs(context: Context): SharedPreferences {
        // Every reader and writer in this object goes through this one file, so all licence keys
        // and the fallback device ID share a single store.
        return SecurePreferencesVault.getEncryptedPrefs(context, PREFS_FILE)
    }

    /**
     * Generates a stable, hardware-bound, unique machine-fingerprint (Device ID).
     * This identifies the device hardware chassis and installation, preventing multi-device piracy.
     */
    fun getHardwareDeviceId(context: Context): String {
        return try {
            // A null ANDROID_ID is replaced by a fixed marker rather than failing, so the hash is
            // still built from the build fields.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN_ID"
            // Any change to these fields or their order yields a different ID, which no longer
            // matches an already stored bound_device_id and makes decideLicenseStanding answer
            // BOUND_ELSEWHERE.
            val hardwareProfile = "${Build.MANUFACTURER}_${Build.MODEL}_${Build.BOARD}_${Build.HARDWARE}_$androidId"
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(hardwareProfile.toByteArray())
            // SHA-256 gives 32 bytes, that is 64 lowercase hex characters; the next line keeps the
            // first 32 of them (the first 16 bytes) and upper-cases them.
            val hexString = hashBytes.joinToString("") { "%02x".format(it) }
            // Truncated to 32 hex characters
            hexString.take(32).uppercase(Locale.US)
        } catch (e: Exception) {
            // Persistent random fallback when the fingerprint cannot be built
            val prefs = getSecurePrefs(context)
            // Blank means no fallback was stored yet. revokeLicenseLocally clears this key too, so
            // a new random ID is generated after a revoke if the fingerprint still cannot be
            // built.
            var fallbackId = prefs.getString("fallback_device_id", "") ?: ""
            if (fallbackId.isBlank()) {
                // A UUID string is 36 characters; dropping its 4 dashes leaves 32 hex characters,
                // 16 are kept, so the result is "DEV-" plus 16 upper-case hex characters, 20 in
                // all.
                fallbackId = "DEV-${UUID.randomUUID().toString().replace("-", "").take(16).uppercase(Locale.US)}"
                prefs.edit().putString("fallback_device_id", fallbackId).apply()
            }
            fallbackId
        }
    }

    /**
     * Device Model Name to associate with this hardware device in the cloud.
     */
    fun getDeviceModelName(): String {
        // Only the first character is raised to upper case; the rest of the manufacturer string
        // stays as reported.
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        // Gives the manufacturer, the model, and the OS release in parentheses; only
        // askTheCloudAboutTheLicense sends this, as deviceName.
        return "$manufacturer $model (Android ${Build.VERSION.RELEASE})"
    }

    // ====================================================================================
    // Standings-centred licence model
    // ====================================================================================

    /**
     * Can Pro be used right now? The single question the app asks, answered from the
     * current [LicenseStanding].
     */
    fun isLicenseActive(context: Context): Boolean =
        currentLicenseStanding(context).grantsLicence

    /**
     * Read the locally stored licence and derive where it stands. No network: the standing
     * is computed from stored facts and published.
     */
    fun currentLicenseStanding(context: Context): LicenseStanding {
        // Reads fresh from storage on every call. With an empty store the defaults give status
        // UNLICENSED and a blank key, which decideLicenseStanding turns into UNLICENSED.
        val prefs = getSecurePrefs(context)
        val record = LocalLicenseRecord(
            status = prefs.getString("license_status", "UNLICENSED") ?: "UNLICENSED",
            key = prefs.getString("license_key", "") ?: "",
            tier = prefs.getString("license_tier", "STANDARD") ?: "STANDARD",
            expiry = prefs.getLong("license_expiry", 0L),
            boundDeviceId = prefs.getString("bound_device_id", "") ?: "",
            lastValidatedAt = prefs.getLong("last_validated_at", 0L),
        )

        // The device ID is recomputed rather than read from prefs, so the binding check compares
        // the stored binding with this device's current fingerprint.
        val standing = decideLicenseStanding(
            record = record,
            currentDeviceId = getHardwareDeviceId(context),
            serverAnswer = readServerAnswer(prefs),
            nowMs = System.currentTimeMillis(),
        )
        // Every read publishes, so observers of licenseStanding follow whatever was last computed
        // here or in verifyLicenseWithServer.
        publishLicenseStanding(standing)
        return standing
    }

    /**
     * The pure decision: locally stored facts in, [LicenseStanding] out, no Android, no
     * clock, no I/O. Isolated as a function so the trust ladder and the device-binding
     * rule can be exercised directly, without a device.
     *
     * Order matters: binding and expiry are facts the server cannot overrule, so they are
     * judged first. The server only ever speaks last, and only for the status (VERIFIED vs
     * REVOKED vs CACHED) of a licence that is locally coherent.
     */
    fun decideLicenseStanding(
        record: LocalLicenseRecord,
        currentDeviceId: String,
        serverAnswer: ServerAnswer,
        nowMs: Long,
    ): LicenseStanding {
        // No stored licence body at all -> nothing to be standing.
        if (!record.status.equals("ACTIVE", ignoreCase = true) || record.key.isBlank()) {
            // Both an ACTIVE status, in any letter case, and a non-blank key are needed; if either
            // is missing, this returns before binding or expiry are looked at.
            return LicenseStanding.UNLICENSED
        }

        // Device binding is enforced locally: a licence bound to another device does not grant here.
        if (record.boundDeviceId.isNotBlank() && record.boundDeviceId != currentDeviceId) {
            // A blank boundDeviceId skips this check, so an unbound record is judged on expiry and
            // the server answer alone.
            return LicenseStanding.BOUND_ELSEWHERE
        }

        val isLifetime = record.tier.equals("LIFETIME", ignoreCase = true)
        // Example with nowMs = 1000: LIFETIME with expiry 0 is in term, STANDARD with expiry 0 is
        // not, and any tier with expiry exactly 1000 is not, because the comparison is strict.
        val withinTerm = if (isLifetime) {
            // expiry == 0 marks a lifetime licence without an end date.
            record.expiry == 0L || record.expiry > nowMs
        } else {
            record.expiry > 0L && record.expiry > nowMs
        }
        if (!withinTerm) {
            return LicenseStanding.EXPIRED
        }

        // The server has been asked and refused. This is the only thing that ever
        // demotes a correctly-bound, in-term licence.
        if (serverAnswer == ServerAnswer.REFUSED) {
            // A stored REFUSED keeps every later read at REVOKED until license_server_answer is
            // overwritten, which only verifyLicenseWithServer's other branches or saveLicenseState
            // do.
            return LicenseStanding.REVOKED
        }
        // Never confirmed. Kept distinct from CACHED so a client cannot imply it heard
        // from the server when it did not.
        if (record.lastValidatedAt <= 0L) {
            // Checked before UNREACHABLE, so a licence that was never validated reads UNVERIFIED
            // whatever the stored answer, unless that answer is REFUSED.
            return LicenseStanding.UNVERIFIED
        }
        if (serverAnswer == ServerAnswer.UNREACHABLE) {
            // Reached only with a past validation time; a stored NOT_ASKED or CONFIRMED both fall
            // through to VERIFIED.
            return LicenseStanding.CACHED
        }
        return LicenseStanding.VERIFIED
    }

    fun publishLicenseStanding(standing: LicenseStanding) {
        // StateFlow ignores a value equal to the current one, so publishing the same standing
        // twice gives observers a single emission.
        _licenseStanding.value = standing
    }

    private fun readServerAnswer(prefs: SharedPreferences): ServerAnswer {
        // A missing key defaults to NOT_ASKED.
        val stored = prefs.getString("license_server_answer", ServerAnswer.NOT_ASKED.name)
            ?: ServerAnswer.NOT_ASKED.name
        return try {
            // valueOf throws on any name that ServerAnswer does not define; the catch turns such a
            // stored value into NOT_ASKED instead of failing the read.
            ServerAnswer.valueOf(stored)
        } catch (e: Exception) {
            ServerAnswer.NOT_ASKED
        }
    }

    // ====================================================================================
    // Tamper posture - GATED, never LIVE
    // ====================================================================================

    /**
     * Convert the raw tamper/runtime signals into a gating decision. Blocking is reserved
     * for determinate evidence; root, emulator, debuggable are environment, not proof.
     * Kept pure (no Android) so the decision can be exercised in plain unit tests.
     */
    fun evaluateSecurityGate(
        tamperReport: TamperAuditReport,
        runtimeStatus: AppSecurityGuard.SecurityStatus,
    ): SecurityGateDecision {
        // Only blockingReasons decide the outcome; environmentFlags are carried in the decision
        // but never block.
        val blockingReasons = mutableListOf<String>()
        val environmentFlags = mutableListOf<String>()

        if (tamperReport.isFridaDetected) blockingReasons.add("HOOKING_TOOL_PRESENT")
        if (tamperReport.isDebuggerAttached) blockingReasons.add("DEBUGGER_ATTACHED")
        if (runtimeStatus.isHooked) blockingReasons.add("HOOKING_FRAMEWORK_PRESENT")
        // A runtime sweep that reports itself incomplete blocks, so an unfinished check is treated
        // the same as a failed one.
        if ("SWEEP_INCOMPLETE" in runtimeStatus.riskFlags) {
            blockingReasons.add("SWEEP_INCOMPLETE")
        }

        // Root reported by either source gives one flag, not two.
        if (tamperReport.isRooted || runtimeStatus.isRooted) {
            environmentFlags.add("ROOT_INDICATOR_PRESENT")
        }
        if (runtimeStatus.isEmulator) environmentFlags.add("EMULATOR_ENVIRONMENT")
        if (runtimeStatus.isDebuggable) environmentFlags.add("DEBUGGABLE_BUILD")

        // Example: a rooted emulator with no debugger or hooking gives isPaidPathAllowed true,
        // with flags ROOT_INDICATOR_PRESENT and EMULATOR_ENVIRONMENT.
        return SecurityGateDecision(
            isPaidPathAllowed = blockingReasons.isEmpty(),
            blockingReasons = blockingReasons,
            environmentFlags = environmentFlags,
        )
    }

    /** Gate for an integrity check that could not run: a check that did not complete is not a check that passed. */
    fun blockedSecurityDecision(reason: String): SecurityGateDecision =
        SecurityGateDecision(isPaidPathAllowed = false, blockingReasons = listOf(reason), environmentFlags = emptyList())

    /** Commit a gating decision to observable state */
    fun publishSecurityDecision(decision: SecurityGateDecision) {
        // Nothing calls this automatically; until some caller publishes, isPaidPathAllowed stays
        // false.
        _securityDecision.value = decision
    }

    /**
     * UI-facing question. Posture is GATED: it can hold the paid path back, but absent
     * evidence it must never assert safety - so the paid path is refused until a gate
     * decision has been published and allows it, and while the licence is revoked.
     */
    fun isPaidPathAllowed(): Boolean {
        // A null decision means nothing has been published yet, and the result is false.
        val decision = _securityDecision.value ?: return false
        // REVOKED is the only standing excluded here; UNLICENSED, EXPIRED and the rest are not
        // checked, so licence validity itself is asked through isLicenseActive.
        return decision.isPaidPathAllowed && _licenseStanding.value != LicenseStanding.REVOKED
    }

    /**
     * Read the actively-stored license key
     */
    fun getActiveLicenseKey(context: Context): String {
        // Returns the raw stored value; unlike currentLicenseStanding, this does not look at
        // status, binding or expiry.
        return getSecurePrefs(context).getString("license_key", "") ?: ""
    }

    /**
     * Read the actively-stored Purchase ID
     */
    fun getActivePurchaseId(context: Context): String {
        return getSecurePrefs(context).getString("purchase_id", "") ?: ""
    }

    /**
     * Read holder name
     */
    fun getLicenseHolderName(context: Context): String {
        // Defaults to the same placeholder that activation stores when the server sends no holder
        // name.
        return getSecurePrefs(context).getString("holder_name", "Valued Pro User") ?: "Valued Pro User"
    }

    /**
     * Read active subscription tier
     */
    fun getLicenseTier(context: Context): String {
        return getSecurePrefs(context).getString("license_tier", "STANDARD") ?: "STANDARD"
    }

    // ====================================================================================
    // Remote Cloud Sync & Validation
    // ====================================================================================

    /**
     * Activate Pro access by validating and binding credentials online!
     * Binds both the License Key and Purchase ID to this physical hardware device.
     */
    suspend fun activateLicenseOnline(
        context: Context,
        licenseKey: String,
        purchaseId: String
    ): Result<LicenseValidationResult> = withContext(Dispatchers.IO) {
        // The key is trimmed and upper-cased with the US locale, so keys that differ only in case
        // become one key; the purchase ID is only trimmed and keeps its case.
        val normalizedKey = licenseKey.trim().uppercase(Locale.US)
        val normalizedPurchaseId = purchaseId.trim()
        // Computed before the blank check, so in the fallback case this can write a new
        // fallback_device_id even when the call then fails.
        val hardwareId = getHardwareDeviceId(context)

        if (normalizedKey.isBlank() || normalizedPurchaseId.isBlank()) {
            return@withContext Result.failure(Exception("License Key and Purchase ID are required."))
        }

        var connection: HttpURLConnection? = null
        try {
            val cloudUrl = AppConfig.cloudApiUrl
            // The connect is bounded at 8 s and each read at 12 s; the whole call runs on
            // Dispatchers.IO, so the blocking socket work stays off the caller's thread.
            connection = (URL(cloudUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 8000
                readTimeout = 12000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "WhoCaller-Pro-Security-Client/3.9.4")
            }

            val requestJson = JSONObject().apply {
                put("action", "validate_license")
                put("licenseKey", normalizedKey)
                put("purchaseId", normalizedPurchaseId)
                put("deviceId", hardwareId)
                put("appVersion", "7.5.163-early")
                put("versionCode", 596)
                // The token is added only when it is non-blank; getting it can block this IO
                // thread while waiting on Play Integrity, before anything is sent.
                requestIntegrityToken(context).takeIf { it.isNotBlank() }?.let { put("integrityToken", it) }
            }

            // The body is the JSON text in UTF-8, which matches the declared charset; use closes
            // the stream after writing.
            connection.outputStream.use { output ->
                val bytes = requestJson.toString().toByteArray(Charsets.UTF_8)
                output.write(bytes)
                output.flush()
            }

            // responseCode sends the request and waits for the status; any status other than 200
            // becomes a failure without the body being read.
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                return@withContext Result.failure(Exception("Cloud License Server HTTP $status"))
            }

            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            // A body that is not valid JSON throws here, and the catch below turns that into the
            // network-error failure.
            val responseJson = JSONObject(responseText)

            val success = responseJson.optBoolean("success", false)
            // An HTTP 200 with success false returns the server's error text and writes nothing to
            // prefs.
            if (!success) {
                val errorMsg = responseJson.optString("error", "Invalid License Key or Purchase ID.")
                return@withContext Result.failure(Exception(errorMsg))
            }

            // Missing fields fall back to defaults. The default tier PRO_ENTERPRISE is not
            // LIFETIME, so decideLicenseStanding will need the positive expiry set below.
            val holderName = responseJson.optString("holderName", "Valued Pro User")
            val tier = responseJson.optString("tier", "PRO_ENTERPRISE")
            // Without an expiryTimestamp, expiry becomes now plus 365 days, that is 31,536,000,000
            // ms.
            val expiration = responseJson.optLong("expiryTimestamp", System.currentTimeMillis() + (365L * 24L * 3600L * 1000L))

            // Persist details securely in the encrypted prefs vault
            saveLicenseState(
                context = context,
                key = normalizedKey,
                purchaseId = normalizedPurchaseId,
                holderName = holderName,
                tier = tier,
                status = "ACTIVE",
                deviceId = hardwareId,
                expiry = expiration
            )

            // Reached only after the state is saved, so when success is returned the stored
            // licence is already ACTIVE, bound to hardwareId and marked CONFIRMED.
            val msg = responseJson.optString("message", "License activated and bound to this device.")
            Result.success(
                LicenseValidationResult(
                    isValid = true,
                    licenseKey = normalizedKey,
                    purchaseId = normalizedPurchaseId,
                    holderName = holderName,
                    tier = tier,
                    message = msg
                )
            )
        } catch (e: Exception) {
            // Only the exception class name is logged; the returned failure carries the localized
            // message.
            SafeLog.e(TAG, "License activation network failure: ${e.javaClass.simpleName}")
            Result.failure(Exception("Network error validating license: ${e.localizedMessage}"))
        } finally {
            try {
                // Runs on every exit path, including the early HTTP and success-false returns.
                connection?.disconnect()
            } catch (e: Exception) {
                SafeLog.w(TAG, "Something in this part did not work", e)
            }
        }
    }

    /**
     * Silent online background validation!
     */
    suspend fun verifyLicenseWithServer(context: Context): LicenseStanding = withContext(Dispatchers.IO) {
        val prefs = getSecurePrefs(context)
        val key = prefs.getString("license_key", "") ?: ""
        val purchaseId = prefs.getString("purchase_id", "") ?: ""

        // Nothing held means nothing was ever going to be verified. Returning early is not a
        // skipped check here - there is no server query to have skipped.
        if (key.isBlank() || purchaseId.isBlank()) {
            // Either value being blank is enough to publish UNLICENSED here, without reading
            // status or expiry.
            publishLicenseStanding(LicenseStanding.UNLICENSED)
            return@withContext LicenseStanding.UNLICENSED
        }

        // Avoid excessive API calls in rapid succession. Inside the window the standing is
        // read from what was confirmed recently; it is NOT invented as "still valid".
        val lastValidated = prefs.getLong("last_validated_at", 0L)
        val now = System.currentTimeMillis()
        // Example: with the last validation 10 minutes ago the difference is 600,000 ms, below the
        // 900,000 ms interval, so no request is made. A zero timestamp always goes on to the
        // server.
        if (lastValidated > 0L && (now - lastValidated) < LICENSE_REVERIFY_INTERVAL_MS) {
            return@withContext currentLicenseStanding(context).also { publishLicenseStanding(it) }
        }

        val hardwareId = getHardwareDeviceId(context)

        // Ask the server, and act on its actual answer. Unreachable changes nothing
        // about access; Refused is the one thing that withdraws a correctly-bound licence.
        val answer = askTheCloudAboutTheLicense(context, key, purchaseId, hardwareId)
        // Only CONFIRMED moves last_validated_at forward. REFUSED and UNREACHABLE leave it alone,
        // so the throttle window and the CACHED versus UNVERIFIED split keep using the last real
        // confirmation.
        when (answer) {
            ServerAnswer.CONFIRMED -> {
                prefs.edit()
                    .putLong("last_validated_at", System.currentTimeMillis())
                    .putString("license_server_answer", ServerAnswer.CONFIRMED.name)
                    .apply()
            }
            ServerAnswer.REFUSED -> {
                prefs.edit()
                    .putString("license_server_answer", ServerAnswer.REFUSED.name)
                    .apply()
            }
            else -> {
                // Not checked. Recorded as such rather than papered over: the standing then
                // reads CACHED (was confirmed before) or UNVERIFIED (never was) - never VERIFIED.
                prefs.edit()
                    .putString("license_server_answer", ServerAnswer.UNREACHABLE.name)
                    .apply()
            }
        }

        // The standing is worked out again from prefs after the write, so the answer just stored
        // feeds decideLicenseStanding together with the stored expiry and binding.
        val standing = currentLicenseStanding(context)
        publishLicenseStanding(standing)
        standing
    }

    /**
     * Ask the configured cloud API whether this licence is currently honoured, and report what
     * the server actually said. Deliberately asymmetric: an unreachable server (timeout, DNS,
     * non-200 status, malformed body) maps to [ServerAnswer.UNREACHABLE] and changes nothing
     * about access, while an HTTP-200 `success == false` is the only thing that maps to
     * [ServerAnswer.REFUSED] and is the sole path that can ever withdraw Pro (see
     * [decideLicenseStanding]). Observable side effects are kept out: this answers a question
     * and writes nothing.
     */
    internal suspend fun askTheCloudAboutTheLicense(
        context: Context,
        licenseKey: String,
        purchaseId: String,
        deviceId: String
    ): ServerAnswer {
        // Marked suspend but never switches dispatcher, so its blocking I/O runs on the caller's
        // thread, which is Dispatchers.IO when verifyLicenseWithServer calls it.
        var connection: HttpURLConnection? = null
        try {
            val cloudUrl = AppConfig.cloudApiUrl
            // Same endpoint, timeouts and headers as activateLicenseOnline; unlike that request,
            // this one also sends deviceName.
            connection = (URL(cloudUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 8000
                readTimeout = 12000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "WhoCaller-Pro-Security-Client/3.9.4")
            }

            val requestJson = JSONObject().apply {
                put("action", "validate_license")
                put("licenseKey", licenseKey)
                put("purchaseId", purchaseId)
                put("deviceId", deviceId)
                put("deviceName", getDeviceModelName())
                put("appVersion", "7.5.163-early")
                put("versionCode", 596)
                requestIntegrityToken(context).takeIf { it.isNotBlank() }?.let { put("integrityToken", it) }
            }

            connection.outputStream.use { output ->
                val bytes = requestJson.toString().toByteArray(Charsets.UTF_8)
                output.write(bytes)
                output.flush()
            }

            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                // A non-200 means the server could not answer us, which is not the same thing
                // as it refusing the licence. Mapping this to REFUSED would let an outage
                // withdraw Pro from paying users.
                return ServerAnswer.UNREACHABLE
            }

            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val responseJson = JSONObject(responseText)

            // A missing success field counts as false, so a 200 body without it is REFUSED; a body
            // that fails to parse throws instead and ends up UNREACHABLE in the catch.
            return if (responseJson.optBoolean("success", false)) ServerAnswer.CONFIRMED else ServerAnswer.REFUSED
        } catch (e: Exception) {
            // Unreachable, not refused. Nothing is downgraded.
            SafeLog.e(TAG, "The licence could not be checked with the cloud: ${e.javaClass.simpleName}")
            return ServerAnswer.UNREACHABLE
        } finally {
            try {
                connection?.disconnect()
            } catch (e: Exception) {
                SafeLog.w(TAG, "Something in this part did not work", e)
            }
        }
    }

    /**
     * Ask Play Integrity for an attestation token through reflection, so builds without the
     * Play Integrity library still work. Returns an empty string when no token could be
     * obtained; failures are logged.
     */
    internal fun requestIntegrityToken(context: Context): String {
        // A Throwable of any kind, a linkage error included, is read as the library being absent,
        // and an empty token is returned at once.
        val integrityManagerClass = try {
            Class.forName("com.google.android.play.core.integrity.IntegrityManager")
        } catch (_: Throwable) {
            SafeLog.d(TAG, "Play Integrity is not part of this build, so no token was asked for")
            return ""
        }

        // Two tasks are awaited in turn, each for up to INTEGRITY_TOKEN_TIMEOUT_MS, so this can
        // block the calling thread for about 10 s in all.
        return try {
            // getInstance is static, hence the null receiver.
            val manager = integrityManagerClass
                .getMethod("getInstance", Context::class.java)
                .invoke(null, context)

            val classicTask = integrityManagerClass.getMethod("requestIntegrityToken").invoke(manager)
            // A null awaited result returns an empty token. The !! makes a null task throw into
            // the catch below, which also returns empty.
            val tokenRequest = awaitTaskResult(classicTask!!) ?: return ""
            tokenRequest.javaClass.getMethod("requestHash").invoke(tokenRequest)

            val tokenRequestClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenRequest")
            val tokenTask = integrityManagerClass
                .getMethod("requestIntegrityToken", tokenRequestClass)
                .invoke(manager, tokenRequest)

            // The token text comes from the response's token() method; a result that is not a
            // String becomes empty through orEmpty.
            val tokenResponse = awaitTaskResult(tokenTask!!) ?: return ""
            (tokenResponse.javaClass.getMethod("token").invoke(tokenResponse) as? String).orEmpty()
        } catch (e: Throwable) {
            // Any failure along the reflective chain lands here.
            SafeLog.w(TAG, "The integrity token could not be asked for", e)
            ""
        }
    }

    /** Block on a Play Core Task via reflection. Null on timeout or when the task has no readable result. */
    private fun awaitTaskResult(task: Any): Any? {
        // Looked up by name on each call; a missing class throws, and requestIntegrityToken's
        // catch turns that into an empty token.
        val taskClass = Class.forName("com.google.android.gms.tasks.Task")
        val listenerClass = Class.forName("com.google.android.gms.tasks.OnCompleteListener")
        // A count of one: the first onComplete lets the waiting thread go.
        val latch = CountDownLatch(1)
        val resultRef = AtomicReference<Any?>(null)

        // A dynamic proxy implements the listener interface without a compile-time dependency on
        // the Tasks library; hashCode and equals are answered by identity so the proxy behaves in
        // collections.
        val listener = Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass)
        ) { proxy, method, args ->
            when (method.name) {
                "onComplete" -> {
                    val complete = args?.getOrNull(0)
                    // The result is stored before countDown, so a thread that returns from await
                    // also sees the stored value.
                    resultRef.set(readTaskResult(taskClass, complete))
                    latch.countDown()
                    null
                }
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.getOrNull(0)
                else -> null
            }
        }

        // Registering the listener is the only way the latch can be counted down; nothing else
        // releases it.
        taskClass.getMethod("addOnCompleteListener", listenerClass).invoke(task, listener)

        // Bounded wait so Play Services cannot hang the caller.
        if (!latch.await(INTEGRITY_TOKEN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // A timeout gives null, the same as a task with no readable result, so callers cannot
            // tell the two apart.
            return null
        }
        return resultRef.get()
    }

    /** A failed or cancelled Task yields no result rather than an exception from getResult(). */
    private fun readTaskResult(taskInterface: Class<*>, task: Any?): Any? {
        if (task == null) return null
        return try {
            // Method.invoke wraps any failure from getResult on a failed or cancelled task in an
            // exception, which is caught here and turned into null.
            taskInterface.getMethod("getResult").invoke(task)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Helper save routine
     */
    internal fun saveLicenseState(
        context: Context,
        key: String,
        purchaseId: String,
        holderName: String,
        tier: String,
        status: String,
        deviceId: String,
        expiry: Long
    ) {
        // Writes every licence field in one edit and stamps it as validated now and CONFIRMED, so
        // a saved ACTIVE record that is in term on this device reads VERIFIED, and any earlier
        // REFUSED is overwritten.
        getSecurePrefs(context).edit()
            .putString("license_key", key)
            .putString("purchase_id", purchaseId)
            .putString("holder_name", holderName)
            .putString("license_tier", tier)
            .putString("license_status", status)
            .putString("bound_device_id", deviceId)
            .putLong("license_expiry", expiry)
            .putLong("last_validated_at", System.currentTimeMillis())
            .putString("license_server_answer", ServerAnswer.CONFIRMED.name)
            .apply()
    }

    /**
     * Revoke and clear local license
     */
    fun revokeLicenseLocally(context: Context) {
        // clear() removes every key in the file, fallback_device_id included; the published
        // standing stays as it was until currentLicenseStanding runs again.
        getSecurePrefs(context).edit().clear().apply()
    }

    // ====================================================================================
    // Anti-Tamper Runtime Perimeter Audits
    // ====================================================================================

    // Upper bound on waiting for a Play Integrity task to complete.
    private const val INTEGRITY_TOKEN_TIMEOUT_MS = 5_000L

    // Minimum time between cloud re-verifications. 15 minutes.
    private const val LICENSE_REVERIFY_INTERVAL_MS = 15 * 60 * 1000L

    /** Detect hardware debuggers, root binaries, or hooking frameworks */
    fun performAntiTamperAudit(): TamperAuditReport {
        // waitingForDebugger also catches a process that is paused for a debugger that has not
        // attached yet.
        val isDebuggerAttached = Debug.isDebuggerConnected() || Debug.waitingForDebugger()

        val rootPaths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/system/xbin/ku.sud",
            "/data/adb/ksu",
            "/data/adb/ksud",
            "/data/adb/modules",
            "/system/addon.d/50-magisk.sh",
            "/sbin/magisk",
            "/system/bin/magisk",
            "/data/adb/magisk",
            "/data/adb/zygisk",
            "/data/adb/riru/modules"
        )
        // Any one path existing is enough.
        var isRootedTampered = rootPaths.any { File(it).exists() }

        // Shell lookups run only when no file matched. Each gets 250 ms, and || stops at the first
        // hit, so the worst case is about 750 ms.
        if (!isRootedTampered) {
            isRootedTampered = executeCommandWithTimeout("which su", 250) ||
                               executeCommandWithTimeout("which magisk", 250) ||
                               executeCommandWithTimeout("which ksud", 250)
        }

        val fridaLibPaths = arrayOf(
            "/data/local/tmp/frida-server",
            "/data/local/tmp/re.frida.server",
            "/system/framework/frida-gadget.so",
            "/data/local/tmp/frida-gadget.so",
            "/data/local/tmp/libfrida-gadget.so",
            "/data/adb/modules/zygisk",
            "/data/adb/zygisk",
            "/system/lib/libzygisk.so",
            "/system/lib64/libzygisk.so",
            "/data/adb/riru/modules"
        )
        // Two paths appear in both lists, so one existing directory can set both isRooted and
        // isFridaDetected, and of those only the latter blocks in evaluateSecurityGate.
        val isFridaDetected = fridaLibPaths.any { File(it).exists() }

        // isClean counts root as unclean, although evaluateSecurityGate treats root only as an
        // environment flag.
        val isClean = !isDebuggerAttached && !isFridaDetected && !isRootedTampered

        return TamperAuditReport(
            isSecure = isClean,
            isDebuggerAttached = isDebuggerAttached,
            isRooted = isRootedTampered,
            isFridaDetected = isFridaDetected
        )
    }

    /**
     * Helper to check executable paths without blocking or crashing threads
     */
    private fun executeCommandWithTimeout(command: String, timeoutMs: Long): Boolean {
        var process: Process? = null
        return try {
            // exec splits the string on whitespace and runs which; an exit code of 0 means the
            // name was found on the path.
            process = Runtime.getRuntime().exec(command)
            val isAndroidO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            if (isAndroidO) {
                // From API 26 waitFor takes a timeout; if the wait runs out, the process is killed
                // and the result is not found.
                val success = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
                if (!success) {
                    process.destroyForcibly()
                    return false
                }
                process.exitValue() == 0
            } else {
                // Before API 26 a helper thread does the unbounded waitFor, and the caller joins
                // it for at most timeoutMs.
                val t = Thread {
                    try {
                        process.waitFor()
                    } catch (e: InterruptedException) {
                        SafeLog.w(TAG, "Something in this part did not work", e)
                    }
                }
                t.start()
                t.join(timeoutMs)
                // A thread still alive after the join means the timeout passed; the process is
                // destroyed and the helper interrupted so it does not linger.
                if (t.isAlive) {
                    process.destroy()
                    t.interrupt()
                    return false
                }
                process.exitValue() == 0
            }
        } catch (e: Exception) {
            // exec failing, for example with no which binary present, counts as not found.
            false
        } finally {
            // Destroy also runs after a normal exit, so no child process outlives this call on any
            // path.
            if (process != null) {
                try {
                    process.destroy()
                } catch (e: Exception) {
                    SafeLog.w(TAG, "Something in this part did not work", e)
                }
            }
        }
    }
}
