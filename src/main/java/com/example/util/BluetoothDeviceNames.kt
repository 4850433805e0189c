/*
 * Stores, reads and lists the names a person gives to Bluetooth devices in one private preferences
 * file. Every method trims the address and maps it to a key through keyFor, and allCustomNames
 * reverses that mapping. Failures are logged and swallowed, so callers get null, nothing, or an
 * empty or partial map.
 */
package com.example.util

import android.content.Context

/**
 * BluetoothDeviceNames — the person's own name for each Bluetooth device.
 *
 * One preference per device, keyed by the Bluetooth address with the colons
 * replaced by underscores.
 */
object BluetoothDeviceNames {

    private const val PREFS_FILE = "whocaller_bluetooth_names"
    private const val KEY_PREFIX = "device_name_"
    private const val LOG_TAG = "BluetoothDeviceNames"

    /**
     * The name the person gave this device, or null when there is none.
     *
     * Never throws: a failed read is logged and gives null.
     */
    fun customName(context: Context, address: String): String? {
        val key = address.trim()
        // A blank address has no key, so it reads as no name rather than touching the preferences.
        if (key.isEmpty()) return null
        return try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            // Stored names are trimmed again, and a blank one reads as null.
            prefs.getString(keyFor(key), null)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (error: Exception) {
            SafeLog.w(LOG_TAG, "The name of a phone could not be read", error)
            null
        }
    }

    /** Give the device a name, or take the name away again when [name] is blank. */
    fun setCustomName(context: Context, address: String, name: String) {
        val key = address.trim()
        if (key.isEmpty()) return
        val clean = name.trim()
        try {
            val editor = context.applicationContext
                .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
            // Removing the key on a blank name keeps allCustomNames from listing it.
            if (clean.isEmpty()) editor.remove(keyFor(key)) else editor.putString(keyFor(key), clean)
            // apply writes in the background, so a failed disk write is not reported here.
            editor.apply()
        } catch (error: Exception) {
            SafeLog.w(LOG_TAG, "The name of a phone could not be saved", error)
        }
    }

    /** Every name the person gave, keyed by the Bluetooth address (colons put back). */
    fun allCustomNames(context: Context): Map<String, String> {
        val result = mutableMapOf<String, String>()
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            for ((storedKey, storedValue) in prefs.all) {
                if (!storedKey.startsWith(KEY_PREFIX)) continue
                // Entries that are not strings or are blank are skipped.
                val name = (storedValue as? String)?.ifBlank { null } ?: continue
                // Every underscore turns back into a colon, e.g. device_name_AA_BB_CC gives
                // AA:BB:CC.
                result[storedKey.removePrefix(KEY_PREFIX).replace("_", ":")] = name
            }
        } catch (error: Exception) {
            SafeLog.w(LOG_TAG, "The names of the phones could not be read", error)
        }
        return result
    }

    private fun keyFor(address: String): String =
        KEY_PREFIX + address.replace(":", "_")
}
