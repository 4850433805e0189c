/*
 * Puts the app's process-wide state back to a new install's. Robolectric gives each test fresh
 * Android state but keeps the app's singletons for the whole run, so owed usage, a wallet or a
 * signed-in user left by one test would reach the next. Robolectric has no Android key store, so
 * the encrypted vault opens plain preferences, as the start command does.
 */
package com.example.testutil

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.util.ComputeBillingManager
import com.example.util.FeatureUsageTracker
import com.example.util.SecurePreferencesVault
import com.example.util.SessionAuthManager

object FreshInstall {
    fun reset() {
        SecurePreferencesVault::class.java.getDeclaredField("storeOpener").apply { isAccessible = true }
            .set(null, { c: Context, name: String -> c.getSharedPreferences(name, Context.MODE_PRIVATE) })
        clear(SecurePreferencesVault::class.java, "prefsCache")
        clear(FeatureUsageTracker::class.java, "pendingUsage")
        FeatureUsageTracker.activeSessions.clear()
        ComputeBillingManager._walletState.value = ComputeBillingManager.WalletState()
        SessionAuthManager._currentUser.value = null
    }

    /** Closes the app's open database, so the next test opens its own file. */
    fun closeDatabase() {
        val instance = WhoCallerDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as WhoCallerDatabase?)?.close()
        instance.set(null, null)
    }

    private fun clear(owner: Class<*>, field: String) =
        (owner.getDeclaredField(field).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
