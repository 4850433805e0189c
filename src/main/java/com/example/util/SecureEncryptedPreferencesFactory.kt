/*
 * Opens a feature's own encrypted preference store through SecurePreferencesVault (which refuses
 * a plain fallback), and offers an in-memory store for callers that would rather lose a choice at
 * process end than crash when the key store is unavailable.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences

object SecureEncryptedPreferencesFactory {

    /** The encrypted store [fileName]; throws when the key store cannot open it. */
    fun create(context: Context, fileName: String): SharedPreferences =
        SecurePreferencesVault.getEncryptedPrefs(context, fileName)

    /** A store that lives only as long as the process. */
    class InMemorySharedPreferences : SharedPreferences {
        private val values = HashMap<String, Any?>()
        private val listeners = LinkedHashSet<SharedPreferences.OnSharedPreferenceChangeListener>()

        override fun getAll(): MutableMap<String, *> = synchronized(values) { HashMap(values) }
        override fun getString(key: String?, defValue: String?): String? = read(key) as? String ?: defValue
        @Suppress("UNCHECKED_CAST")
        override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
            (read(key) as? Set<String>)?.toMutableSet() ?: defValues
        override fun getInt(key: String?, defValue: Int): Int = read(key) as? Int ?: defValue
        override fun getLong(key: String?, defValue: Long): Long = read(key) as? Long ?: defValue
        override fun getFloat(key: String?, defValue: Float): Float = read(key) as? Float ?: defValue
        override fun getBoolean(key: String?, defValue: Boolean): Boolean = read(key) as? Boolean ?: defValue
        override fun contains(key: String?): Boolean = synchronized(values) { values.containsKey(key) }
        override fun edit(): SharedPreferences.Editor = MemoryEditor()
        override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            synchronized(listeners) { listeners += listener }
        }
        override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            synchronized(listeners) { listeners -= listener }
        }

        private fun read(key: String?): Any? = synchronized(values) { values[key] }

        private inner class MemoryEditor : SharedPreferences.Editor {
            private val changes = HashMap<String, Any?>()
            private var clearFirst = false

            override fun putString(key: String, value: String?) = apply { changes[key] = value }
            override fun putStringSet(key: String, values: MutableSet<String>?) = apply { changes[key] = values?.toSet() }
            override fun putInt(key: String, value: Int) = apply { changes[key] = value }
            override fun putLong(key: String, value: Long) = apply { changes[key] = value }
            override fun putFloat(key: String, value: Float) = apply { changes[key] = value }
            override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = value }
            override fun remove(key: String) = apply { changes[key] = null }
            override fun clear() = apply { clearFirst = true }
            override fun commit(): Boolean {
                synchronized(values) {
                    if (clearFirst) values.clear()
                    changes.forEach { (key, value) -> if (value == null) values.remove(key) else values[key] = value }
                }
                val current = synchronized(listeners) { listeners.toList() }
                changes.keys.forEach { key -> current.forEach { it.onSharedPreferenceChanged(this@InMemorySharedPreferences, key) } }
                return true
            }
            override fun apply() {
                commit()
            }
        }
    }
}
