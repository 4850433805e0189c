/*
 * The app's own session: who is signed in, how that is kept on the device, and how the cloud
 * session that the backend's actions require is opened, verified and renewed. The signed-in
 * profile lives in currentUser (null when signed out) and is persisted as JSON in an encrypted
 * preference store; sessionResolved turns true once that store has been read. A cloud session is
 * a "wc_auth_" token that the backend mints for a profile and a proof (a password login, a device
 * verification token or a Google ID token); ensureValidCloudSession reuses a verified token while
 * it is fresh and otherwise asks for a new one under one lock. Signing in as another account, or
 * signing out, backs the account up and purges the device's account data first.
 *
 * The sign-in flows themselves stand in files of their own (SessionAuthManagerLoginTask,
 * SessionAuthManagerGoogleLogin, SignupWithEmailAndPasswordBody, LoginWithVerifiedPhone,
 * RequestDeviceSessionGrant …); the members at the end of this object start them for the UI.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object SessionAuthManager {
    private const val TAG = "SessionAuthManager"
    private const val AUTH_VAULT_FILE = "whocaller_secure_auth_vault"
    private const val KEY_SESSION_JSON = "auth_session_json"
    private const val KEY_SESSION_EXPIRES_AT = "auth_session_expires_at"
    private const val CLOUD_SESSION_PREFIX = "wc_auth_"

    /** A verified session is reused only while it has at least this long left. */
    private const val SESSION_RENEW_MARGIN_MS = 60_000L
    private const val DEFAULT_MASTER_TIMEOUT_MS = 15_000L

    /** Names the backend or a sign-in flow gives before the user has chosen a real one. */
    private val placeholderNames = setOf("whocaller user", "device owner", "google user", "enterprise admin", "user")

    /** The signed-in account as the app shows it and sends it to the backend. */
    data class UserProfile(
        val uid: String = "",
        val phoneNumber: String = "",
        val displayName: String = "",
        val email: String = "",
        val photoUrl: String = "",
        val avatarUrl: String = "",
        val businessName: String = "",
        val isVerified: Boolean = false,
        /** The cloud session token once one is open; before that, the proof a sign-in flow holds. */
        val authToken: String = "",
        val loginProvider: String = "",
        val isProfileComplete: Boolean = false,
        val isNewAccount: Boolean = false,
        val companyName: String = "",
        val orgCode: String = "",
        val isOrganization: Boolean = false,
        val businessType: String = "",
        val industry: String = "",
        val address: String = "",
        val website: String = "",
        val taxId: String = "",
        val employeeCount: String = "",
        /** The emoji the person picked as their avatar; blank means the default. */
        val avatarEmoji: String = "",
    )

    /** The backend's answer to device_session_grant; a blank token with a message is a refusal. */
    data class DeviceSessionGrant(
        val verificationToken: String = "",
        val knownAccount: Boolean = false,
        val accountEmail: String = "",
        val message: String = "",
    )

    /** A grant that carries a verification token, ready to open a session with. */
    data class DeviceSessionProof(
        val knownAccount: Boolean,
        val verificationToken: String,
        val email: String,
    )

    /** This phone is held by another account; releaseToken lets delink_device free it. */
    data class DeviceConflict(
        val deviceId: String = "",
        val releaseToken: String = "",
        val message: String = "",
    )

    /** What mint_cloud_session answered: an opened session's token, or the reason it stayed shut. */
    data class CloudSessionOutcome(
        val isOpened: Boolean,
        val token: String = "",
        val message: String = "",
    )

    val _currentUser = MutableStateFlow<UserProfile?>(null)
    val currentUser: StateFlow<UserProfile?> = _currentUser.asStateFlow()
    val _authLoading = MutableStateFlow(false)
    val authLoading: StateFlow<Boolean> = _authLoading.asStateFlow()
    val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()
    val _sessionResolved = MutableStateFlow(false)
    val sessionResolved: StateFlow<Boolean> = _sessionResolved.asStateFlow()
    val _deviceConflict = MutableStateFlow<DeviceConflict?>(null)
    val deviceConflict: StateFlow<DeviceConflict?> = _deviceConflict.asStateFlow()

    /** The cloud token that verify_cloud_session last accepted, or null. */
    @Volatile
    var verifiedCloudSession: String? = null

    @Volatile
    private var sessionExpiresAt = 0L

    @Volatile
    private var appContext: Context? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val renewalLock = Mutex()

    /** Reads the persisted session once per process. */
    fun initialize(context: Context) {
        synchronized(this) {
            if (appContext != null && _sessionResolved.value) return
            appContext = context.applicationContext
        }
        restorePersistedSession(context)
    }

    fun isUserAuthenticated(context: Context? = null): Boolean {
        if (!_sessionResolved.value && context != null) initialize(context)
        return _isAuthenticated.value
    }

    fun deviceIdentity(context: Context): String = LicenseSecurityManager.getHardwareDeviceId(context)

    fun getSecurePrefs(context: Context): SharedPreferences =
        SecurePreferencesVault.getEncryptedPrefs(context.applicationContext, AUTH_VAULT_FILE)

    /**
     * Makes [profile] the signed-in account. Another account than the stored one is a user switch:
     * the old account is backed up and the device's account data purged first (saveSessionWork).
     */
    suspend fun saveSession(context: Context, profile: UserProfile) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        if (appContext == null) appContext = app
        val prefs = getSecurePrefs(app)
        val storedUid = _currentUser.value?.uid
            ?: prefs.getString(KEY_SESSION_JSON, null)?.let { runCatching { JSONObject(it).optString("uid") }.getOrNull() }
            ?: ""
        if (storedUid.isNotBlank() && storedUid != profile.uid) {
            saveSessionWork(app, prefs, profile)
        } else {
            persistSessionToVault(prefs, profile)
            persistProfileMirror(app, profile)
        }
        _currentUser.value = profile
        _isAuthenticated.value = true
        _sessionResolved.value = true
    }

    /** Signs out: backs the account up, purges the device's account data and forgets the session. */
    suspend fun logout(context: Context) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        backupAccountBeforePurge(app)
        logoutPurge(app)
        runCatching { getSecurePrefs(app).edit().clear().apply() }
            .onFailure { SafeLog.w(TAG, "The session store could not be cleared", it) }
        verifiedCloudSession = null
        sessionExpiresAt = 0L
        _currentUser.value = null
        _isAuthenticated.value = false
        _deviceConflict.value = null
        _sessionResolved.value = true
    }

    fun persistSessionToVault(prefs: SharedPreferences, profile: UserProfile) {
        val editor = prefs.edit()
            .putString(KEY_SESSION_JSON, profileToJson(profile).toString())
            .putLong(KEY_SESSION_EXPIRES_AT, sessionExpiresAt)
            .putString("auth_uid", profile.uid)
        // Blank values leave the earlier ones, which the sign-in flows read as fallbacks.
        if (profile.phoneNumber.isNotBlank()) editor.putString("auth_phone", profile.phoneNumber)
        if (profile.email.isNotBlank()) editor.putString("auth_email", profile.email)
        if (profile.displayName.isNotBlank()) editor.putString("auth_name", profile.displayName)
        editor.apply()
    }

    /** Mirrors the identity into the sensitive settings that profile and billing screens read. */
    fun persistProfileMirror(appContext: Context, profile: UserProfile) {
        val editor = SecurePreferencesVault.getSensitivePrefs(appContext).edit()
        if (profile.phoneNumber.isNotBlank()) editor.putString("user_profile_phone", profile.phoneNumber)
        if (profile.displayName.isNotBlank()) editor.putString("user_profile_name", profile.displayName)
        if (profile.email.isNotBlank()) editor.putString("user_profile_email", profile.email)
        if (profile.businessName.isNotBlank()) editor.putString("user_profile_business", profile.businessName)
        if (profile.orgCode.isNotBlank()) editor.putString("user_profile_org_code", profile.orgCode)
        editor.apply()
    }

    fun loadPersistedSession(context: Context, prefs: SharedPreferences) {
        val stored = prefs.getString(KEY_SESSION_JSON, null)
        val profile = stored?.let { runCatching { profileFromJson(JSONObject(it)) }.getOrNull() }
        sessionExpiresAt = prefs.getLong(KEY_SESSION_EXPIRES_AT, 0L)
        if (appContext == null) appContext = context.applicationContext
        _currentUser.value = profile
        _isAuthenticated.value = profile != null
        _sessionResolved.value = true
    }

    /** Backs the signed-in account up to the cloud before its data leaves the device. */
    suspend fun backupAccountBeforePurge(appContext: Context) {
        if (_currentUser.value == null) return
        try {
            LocalProfileBackupManager.backupToCloud(
                appContext,
                WhoCallerDatabase.getDatabase(appContext),
                UserPreferencesRepository(appContext)
            )
        } catch (e: Exception) {
            SafeLog.w(TAG, "Backup before purge skipped: ${e.message}")
        }
    }

    /** Wipes account-scoped local data; it returns once the wipe has finished. */
    fun purgeDeviceDataForUserSwitchOrLogout(appContext: Context) {
        runBlocking(Dispatchers.IO) { purgeDeviceData(appContext.applicationContext) }
    }

    /** Starts the post-sign-in restore in the background (it waits a while before it begins). */
    fun triggerCloudRestoreIfEmpty(context: Context) {
        val app = context.applicationContext
        scope.launch { com.example.util.triggerCloudRestoreIfEmpty(app) }
    }

    fun isCloudSessionToken(token: String): Boolean =
        token.startsWith(CLOUD_SESSION_PREFIX) &&
            token.length > 20 &&
            token.substring(CLOUD_SESSION_PREFIX.length).all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }

    /** A token in the form the current backend issues. */
    fun isCurrentServerSession(token: String): Boolean = isCloudSessionToken(token.trim())

    /** The stored session token is still fresh enough to send without asking for a new one. */
    fun sessionUsableAsIs(token: String): Boolean =
        isCloudSessionToken(token) &&
            _currentUser.value?.authToken?.trim() == token &&
            sessionExpiresAt - System.currentTimeMillis() > SESSION_RENEW_MARGIN_MS

    /**
     * Asks the backend to open a cloud session for [profile], whose authToken is the proof. An
     * opened session is saved as the signed-in account with the backend's view of it.
     */
    suspend fun mintCloudSession(context: Context, profile: UserProfile, openAccount: Boolean = false): CloudSessionOutcome {
        val app = context.applicationContext
        val deviceId = deviceIdentity(app)
        val body = JSONObject().apply {
            put("uid", profile.uid)
            put("phone", profile.phoneNumber)
            put("email", profile.email)
            put("name", profile.displayName)
            put("provider", profile.loginProvider)
            put("proof", profile.authToken)
            put("isNewAccount", profile.isNewAccount)
            put("openAccount", openAccount)
            put("deviceId", deviceId)
            put("device_id", deviceId)
            put("deviceSecret", DeviceSecretManager.deviceSecret(app))
        }
        return try {
            val (code, text) = askTheMaster(
                AppConfig.cloudApiUrl + "?action=mint_cloud_session",
                "POST",
                jsonHeaders(),
                body.toString()
            )
            val json = runCatching { JSONObject(text) }.getOrNull()
            val token = json?.optString("token", "")?.trim().orEmpty()
            if (code in 200..299 && json?.optBoolean("success", false) == true && isCurrentServerSession(token)) {
                val user = json.optJSONObject("user")
                sessionExpiresAt = json.optLong("expiresAt", 0L)
                val opened = profile.copy(
                    uid = user?.optString("uid", "")?.ifBlank { null } ?: profile.uid,
                    displayName = user?.optString("name", "")?.ifBlank { null } ?: profile.displayName,
                    email = user?.optString("email", "")?.ifBlank { null } ?: profile.email,
                    phoneNumber = user?.optString("phone", "")?.ifBlank { null } ?: profile.phoneNumber,
                    authToken = token,
                    isNewAccount = json.optBoolean("isNewAccount", profile.isNewAccount),
                )
                saveSession(app, opened)
                CloudSessionOutcome(isOpened = true, token = token)
            } else {
                val message = json?.optString("error", "")?.ifBlank { null } ?: "The session could not be opened (HTTP $code)"
                captureDeviceConflict(json, message)
                CloudSessionOutcome(isOpened = false, message = message)
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "Cloud session could not be opened: ${e.message}")
            CloudSessionOutcome(isOpened = false, message = e.localizedMessage ?: "")
        }
    }

    /** Opens a new account for a verified number that no account holds yet. */
    suspend fun openAccountForANumberNobodyHolds(context: Context, phone: String, displayName: String, email: String): CloudSessionOutcome =
        mintCloudSession(
            context,
            UserProfile(
                uid = "uid_" + phone.filter(Char::isDigit),
                phoneNumber = phone,
                displayName = displayName.ifBlank { PhoneNumberNormalizer.formatDisplay(phone) },
                email = email,
                isVerified = true,
                loginProvider = "DEVICE_SESSION",
                isNewAccount = true,
            ),
            openAccount = true
        )

    fun messageForAFailedSignUp(outcome: CloudSessionOutcome): String =
        outcome.message.ifBlank { "We could not open your account just now. Please try again." }

    /** A name the user chose: not blank, not a placeholder, and not just the phone number. */
    fun isRealProfileName(name: String, phone: String): Boolean {
        val clean = name.trim()
        if (clean.isBlank() || clean.lowercase() in placeholderNames) return false
        if (clean == phone.trim() || clean == PhoneNumberNormalizer.formatDisplay(phone)) return false
        return !clean.all { it.isDigit() || it in "+-() " }
    }

    fun isRealProfileEmail(email: String): Boolean =
        Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email.trim())

    /** Asks the backend whether [token] is a live session of this device's account. */
    suspend fun verifyCloudSession(token: String): Boolean {
        if (!isCloudSessionToken(token)) return false
        val context = appContext ?: return false
        return try {
            val headers = jsonHeaders() + mapOf("Authorization" to "Bearer $token", "X-App-Token" to token)
            val body = JSONObject().apply {
                put("token", token)
                put("deviceId", deviceIdentity(context))
            }
            val (code, text) = askTheMaster(AppConfig.cloudApiUrl + "?action=verify_cloud_session", "POST", headers, body.toString())
            val json = runCatching { JSONObject(text) }.getOrNull()
            val valid = code in 200..299 && json?.optBoolean("success", false) == true && json.optBoolean("valid", true)
            if (valid && json != null && json.has("expiresAt")) {
                sessionExpiresAt = json.optLong("expiresAt", sessionExpiresAt)
                runCatching { getSecurePrefs(context).edit().putLong(KEY_SESSION_EXPIRES_AT, sessionExpiresAt).apply() }
            }
            valid
        } catch (e: Exception) {
            SafeLog.w(TAG, "Cloud session could not be verified: ${e.message}")
            false
        }
    }

    /**
     * Makes sure the signed-in account holds a verified, fresh cloud session; one renewal runs at
     * a time. False when nobody is signed in or the backend opened no session.
     */
    suspend fun ensureValidCloudSession(context: Context? = null): Boolean {
        val ctx = context?.applicationContext ?: appContext ?: return false
        return renewalLock.withLock { renewSessionAsk(ctx) }
    }

    suspend fun askTheMasterForAFreshSession(context: Context): Boolean = verifyOrMintCloudSession(context)

    /** Opens a cloud session for [profile] and keeps its token as verified when the backend agrees. */
    suspend fun syncCloudSession(context: Context, profile: UserProfile) {
        try {
            val outcome = mintCloudSession(context, profile)
            val token = outcome.token
            val verified = if (outcome.isOpened && verifyCloudSession(token)) token else null
            verifiedCloudSession = verified
            SafeLog.i("SessionAuthManager", "Cloud session synced (master-verified: ${verifiedCloudSession != null})")
        } catch (e: Exception) {
            SafeLog.w("SessionAuthManager", "Cloud session sync deferred (offline resilience): ${e.message}")
        }
    }

    /** One request to the backend: the status code and the body text. */
    suspend fun askTheMaster(
        url: String,
        method: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Long = DEFAULT_MASTER_TIMEOUT_MS,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        val client = AppConfig.buildPinnedClient().newBuilder()
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        val requestBody = if (method.equals("GET", ignoreCase = true)) null
        else body.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(url).apply {
            headers.forEach { (name, value) -> header(name, value) }
            method(method.uppercase(), requestBody)
        }.build()
        client.newCall(request).execute().use { response -> response.code to (response.body?.string().orEmpty()) }
    }

    fun readTheGrant(json: JSONObject): DeviceSessionGrant =
        DeviceSessionGrant(
            verificationToken = json.optString("verificationToken", "").trim(),
            knownAccount = json.optBoolean("knownAccount", false),
            accountEmail = json.optString("accountEmail", ""),
            message = json.optString("message", ""),
        )

    /**
     * Records a device conflict when the backend's refusal names one (a releaseToken or
     * deviceConflict: true); any other refusal leaves the state as it is.
     */
    fun captureDeviceConflict(json: JSONObject?, fallbackMessage: String) {
        if (json == null) return
        val releaseToken = json.optString("releaseToken", "")
        if (releaseToken.isBlank() && !json.optBoolean("deviceConflict", false)) return
        _deviceConflict.value = DeviceConflict(
            deviceId = json.optString("deviceId", ""),
            releaseToken = releaseToken,
            message = json.optString("error", "").ifBlank { fallbackMessage },
        )
    }

    /** Signs in with an identifier (email or phone) and password; the result comes on the main thread. */
    fun login(identifier: String, password: String, context: Context, onResult: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        scope.launch { SessionAuthManagerLoginTask(identifier, password, app, onResult).run() }
    }

    fun loginWithGoogle(account: GoogleSignInAccount, context: Context, onResult: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        scope.launch { com.example.util.loginWithGoogle(account, app, onResult) }
    }

    fun signUp(name: String, phone: String, email: String, password: String, context: Context, onResult: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        scope.launch { signupWithEmailAndPassword(name, phone, email, password, app, onResult) }
    }

    fun recoverPassword(email: String, onResult: (Boolean, String) -> Unit) {
        scope.launch { recoverPasswordWithCloud(email, onResult) }
    }

    /**
     * Signs in with this phone's number: the backend grants the device a verification token for
     * it, which then opens the number's account, or a new one when nobody holds the number.
     */
    fun signInWithVerifiedDevice(
        phoneNumber: String,
        phoneSource: String,
        displayName: String,
        context: Context,
        onResult: (Boolean, String?) -> Unit,
    ) {
        val app = context.applicationContext
        scope.launch {
            _authLoading.value = true
            val proof = suspendCancellableCoroutine<DeviceSessionProof?> { continuation ->
                scope.launch { requestDeviceSessionGrant(app, phoneNumber, phoneSource, ProofGrantCallback(continuation)) }
            }
            if (proof == null) {
                withContext(Dispatchers.Main) {
                    _authLoading.value = false
                    onResult(false, _deviceConflict.value?.message ?: "We could not confirm this phone just now. Please try again.")
                }
                return@launch
            }
            loginWithVerifiedPhone(
                phoneNumber = phoneNumber,
                email = proof.email,
                verificationToken = proof.verificationToken,
                accountNotFound = !proof.knownAccount,
                context = app,
                displayName = displayName,
                knownAccount = proof.knownAccount,
                onResult = { success, message ->
                    _authLoading.value = false
                    onResult(success, message)
                },
            )
        }
    }

    private fun jsonHeaders(): Map<String, String> = mapOf(
        "Content-Type" to "application/json; charset=utf-8",
        "Accept" to "application/json"
    )

    private fun profileToJson(profile: UserProfile): JSONObject = JSONObject().apply {
        put("uid", profile.uid)
        put("phoneNumber", profile.phoneNumber)
        put("displayName", profile.displayName)
        put("email", profile.email)
        put("photoUrl", profile.photoUrl)
        put("avatarUrl", profile.avatarUrl)
        put("avatarEmoji", profile.avatarEmoji)
        put("businessName", profile.businessName)
        put("isVerified", profile.isVerified)
        put("authToken", profile.authToken)
        put("loginProvider", profile.loginProvider)
        put("isProfileComplete", profile.isProfileComplete)
        put("isNewAccount", profile.isNewAccount)
        put("companyName", profile.companyName)
        put("orgCode", profile.orgCode)
        put("isOrganization", profile.isOrganization)
        put("businessType", profile.businessType)
        put("industry", profile.industry)
        put("address", profile.address)
        put("website", profile.website)
        put("taxId", profile.taxId)
        put("employeeCount", profile.employeeCount)
    }

    private fun profileFromJson(json: JSONObject): UserProfile = UserProfile(
        uid = json.optString("uid"),
        phoneNumber = json.optString("phoneNumber"),
        displayName = json.optString("displayName"),
        email = json.optString("email"),
        photoUrl = json.optString("photoUrl"),
        avatarUrl = json.optString("avatarUrl"),
        avatarEmoji = json.optString("avatarEmoji"),
        businessName = json.optString("businessName"),
        isVerified = json.optBoolean("isVerified"),
        authToken = json.optString("authToken"),
        loginProvider = json.optString("loginProvider"),
        isProfileComplete = json.optBoolean("isProfileComplete"),
        isNewAccount = json.optBoolean("isNewAccount"),
        companyName = json.optString("companyName"),
        orgCode = json.optString("orgCode"),
        isOrganization = json.optBoolean("isOrganization"),
        businessType = json.optString("businessType"),
        industry = json.optString("industry"),
        address = json.optString("address"),
        website = json.optString("website"),
        taxId = json.optString("taxId"),
        employeeCount = json.optString("employeeCount"),
    )
}

/*
 * Loads the persisted session from encrypted preferences. If that storage fails, it marks the user
 * as signed out and the session as resolved instead of falling back to plaintext storage.
 */

private fun restorePersistedSession(context: Context) {
    try {
        val safeContext = context.applicationContext
        val prefs = SessionAuthManager.getSecurePrefs(safeContext)
        SessionAuthManager.loadPersistedSession(safeContext, prefs)
    } catch (e: Exception) {
        SafeLog.e("SessionAuthManager", "Encrypted session storage unavailable; refusing plaintext auth fallback", e)
        SessionAuthManager._currentUser.value = null
        SessionAuthManager._isAuthenticated.value = false
        SessionAuthManager._sessionResolved.value = true
    }
}

/*
 * Makes sure the signed-in profile has a verified cloud session. It reuses the current token if
 * that token is already verified and usable; otherwise it mints a new one and verifies it.
 */

private suspend fun verifyOrMintCloudSession(context: Context): Boolean {
    val profile = SessionAuthManager._currentUser.value ?: return false
    val existing = profile.authToken.trim()
    if (existing.startsWith("wc_auth_") &&
        SessionAuthManager.verifiedCloudSession == existing &&
        SessionAuthManager.sessionUsableAsIs(existing)
    ) return true

    // Makes at most two mint-and-verify attempts, and the first token that passes verification is
    // recorded.
    repeat(2) {
        val outcome = SessionAuthManager.mintCloudSession(context, profile)
        if (outcome.isOpened) {
            val token = outcome.token
            if (SessionAuthManager.verifyCloudSession(token)) {
                SessionAuthManager.verifiedCloudSession = token
                return true
            }
        }
    }

    // When both attempts fail, no token is left marked as verified.
    SessionAuthManager.verifiedCloudSession = null
    return false
}

/*
 * Preferences are cleared before the database.
 */

/**
 * Clears the user preferences, then the database's user data; a failure in either step is
 * logged and does not stop the other.
 */
private suspend fun purgeDeviceData(appContext: Context) {
    try {
        UserPreferencesRepository(appContext).clearUserData()
    } catch (e: Exception) {
        SafeLog.w("SessionAuthManager", "Something in this part did not work", e)
    }
    try {
        WhoCallerDatabase.clearAllUserData(appContext)
    } catch (e: Exception) {
        // Both steps log the same tag and text, so only the attached exception shows which step
        // failed.
        SafeLog.w("SessionAuthManager", "Something in this part did not work", e)
    }
}

/*
 * Performs a password login against the backend and, on success, stores the returned user as the
 * active session. A single run call trims the credentials, builds a JSON body with the identifier,
 * password and device identity, posts it, and parses the reply. A successful reply with an
 * accepted token produces a UserProfile that is saved, followed by a cloud restore check and a
 * copy of the identity strings into the sensitive preferences. Every outcome clears
 * SessionAuthManager's shared loading flag and then calls onResult on the main dispatcher.
 */

private class SessionAuthManagerLoginTask(
    private val identifier: String,
    private val password: String,
    private val context: Context,
    private val onResult: (success: Boolean, message: String) -> Unit
) {
    /**
     * Sets the shared loading flag before any work; each branch below resets it to false right
     * before reporting, so the flag stays true for the whole request.
     */
    suspend fun run() {
        SessionAuthManager._authLoading.value = true
        try {
                // Both values are trimmed before use, so surrounding spaces never reach the server
                // or the stored profile.
                val sanitizedId = identifier.trim()
                val sanitizedPass = password.trim()

                // 1. Get device identity
                val deviceId = SessionAuthManager.deviceIdentity(context)

                // 2. Build JSON payload for server verification
                val jsonObj = JSONObject().apply {
                    put("identifier", sanitizedId)
                    // A value containing "@" fills email and leaves phone empty, and anything else
                    // does the reverse; for example, "5551234" gives email "" and phone "5551234".
                    put("email", if (sanitizedId.contains("@")) sanitizedId else "")
                    put("phone", if (!sanitizedId.contains("@")) sanitizedId else "")
                    put("password", sanitizedPass)
                    put("deviceId", deviceId)
                    // The same device id is sent under both key spellings.
                    put("device_id", deviceId)
                    put("deviceSecret", DeviceSecretManager.deviceSecret(context))
                }

                // 3. Send backend request via POST
                val url = AppConfig.cloudApiUrl + "?action=supabase_login"
                val headers = mapOf(
                    "Content-Type" to "application/json; charset=utf-8",
                    "Accept" to "application/json"
                )

                val response = AppConfig.executeBackendRequest(url, "POST", headers, jsonObj.toString())
                val statusCode = response.code
                val bodyStr = response.body

                // A body that is not valid JSON yields null, which the check below treats as
                // failure instead of throwing.
                val jsonResp = runCatching { JSONObject(bodyStr) }.getOrNull()
                val isSuccess = jsonResp?.optBoolean("success", false) == true

                if (isSuccess && jsonResp != null) {
                    val userObj = jsonResp.optJSONObject("user")
                    // Each field falls back when the user object or its key is absent; the uid
                    // fallback is built from the trimmed identifier's hashCode.
                    val backendUid = userObj?.optString("uid", "user_${sanitizedId.hashCode()}") ?: "user_${sanitizedId.hashCode()}"
                    val userName = userObj?.optString("name", "WhoCaller User") ?: "WhoCaller User"
                    val phoneFromCloud = userObj?.optString("phone", if (!sanitizedId.contains("@")) sanitizedId else "") ?: ""
                    val emailFromCloud = userObj?.optString("email", if (sanitizedId.contains("@")) sanitizedId else "") ?: ""
                    val token = jsonResp.optString("token", "").trim()

                    // A success flag alone is not enough: the session is stored only if the
                    // trimmed token passes isCurrentServerSession.
                    if (SessionAuthManager.isCurrentServerSession(token)) {
                        val profile = SessionAuthManager.UserProfile(
                            uid = backendUid,
                            phoneNumber = phoneFromCloud,
                            displayName = userName,
                            email = emailFromCloud,
                            isVerified = true,
                            authToken = token,
                            loginProvider = "SUPABASE_EMAIL",
                        )
                        // Save active user session
                        SessionAuthManager.saveSession(context, profile)

                        // Called only after the new session has been saved.
                        SessionAuthManager.triggerCloudRestoreIfEmpty(context)

                        // Store identity strings in the sensitive preferences vault
                        val vaultPrefs = SecurePreferencesVault.getSensitivePrefs(context)
                        vaultPrefs.edit()
                            .putString("user_profile_phone", phoneFromCloud)
                            .putString("user_profile_name", userName)
                            .putString("user_profile_email", emailFromCloud)
                            .putBoolean("user_email_locked", true)
                            .apply()

                        // The flag reset and the callback run on the main dispatcher, never on the
                        // caller's context.
                        withContext(Dispatchers.Main) {
                            SessionAuthManager._authLoading.value = false
                            onResult(true, "✅ Welcome back, $userName!")
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            SessionAuthManager._authLoading.value = false
                            onResult(false, "Login server did not return a valid session token.")
                        }
                    }
                } else {
                    // The HTTP status appears only when the body did not parse; a parsed reply
                    // without an "error" key gets the generic credentials message. For example, a
                    // 500 response with an HTML body gives "Login failed (HTTP 500)".
                    val errorMsg = jsonResp?.optString("error", "Login failed. Please check your credentials.")
                        ?: "Login failed (HTTP $statusCode)"
                    // Invoked on every failed reply, including when jsonResp is null.
                    SessionAuthManager.captureDeviceConflict(jsonResp, "This phone is already linked to another WhoCaller profile.")
                    withContext(Dispatchers.Main) {
                        SessionAuthManager._authLoading.value = false
                        onResult(false, errorMsg)
                    }
                }
            } catch (e: Exception) {
                SafeLog.e("SessionAuthManager", "Login error", e)
                // Any exception from the request or storage steps ends here with a failure
                // callback, carrying the exception text or a network fallback message.
                withContext(Dispatchers.Main) {
                    SessionAuthManager._authLoading.value = false
                    onResult(false, e.localizedMessage ?: "Network error. Please try again.")
                }
            }
    }
}
