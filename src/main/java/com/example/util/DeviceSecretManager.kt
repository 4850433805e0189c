/*
 * Keeps one random secret per handset in an encrypted preferences file and hands out either the
 * secret or its SHA-256 hex digest. deviceSecret reads the vault first and only generates, stores
 * and returns a new value when nothing usable is stored there. deviceSecretHash always goes
 * through deviceSecret, so asking for the hash alone also creates the secret on first use.
 */
package com.example.util

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Creates one random secret for this handset and keeps it in an encrypted
 * preferences file.
 */
object DeviceSecretManager {

    private const val TAG = "DeviceSecretManager"
    private const val PREFS_FILE = "whocaller_device_secret_vault"
    private const val KEY_SECRET = "device_secret"

    private val secureRandom = SecureRandom()

    /** Returns this handset's secret. Creates it the first time it is asked for. */
    @Synchronized
    fun deviceSecret(context: Context): String {
        val prefs = SecurePreferencesVault.getEncryptedPrefs(context, PREFS_FILE)
        val existing = prefs.getString(KEY_SECRET, "").orEmpty()
        // A blank stored value counts as missing and is replaced by a freshly generated secret.
        if (existing.isNotBlank()) return existing

        val random = ByteArray(32)
        secureRandom.nextBytes(random)
        // Each of the 32 bytes becomes two lowercase hex digits, so the secret is always 64
        // characters long.
        val created = random.joinToString(separator = "") { "%02x".format(it) }
        prefs.edit().putString(KEY_SECRET, created).apply()
        SafeLog.i(TAG, "Created a new handset secret for this device")
        return created
    }

    /**
     * A one-way SHA-256 digest of the handset secret, hex-encoded
     * (64 lowercase chars).
     */
    fun deviceSecretHash(context: Context): String = sha256Hex(deviceSecret(context))

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
