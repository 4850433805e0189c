/*
 * Stops every running session's meter and clears its active, activation-time and consent entries
 * in two encrypted preference stores. It then marks every known feature off in both the in-memory
 * caches and the stores. All edits go into one editor per store and are applied together, after
 * which meter listeners are notified and any pending usage is flushed. Any exception is logged and
 * swallowed, so the caller gets no signal of failure.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stops every running session, clears the local consent and active flags of all features,
// then flushes any pending usage.
internal suspend fun stopAllFeatures(context: Context) {
    try {
        // The keys are copied to a list because the loop removes entries from activeSessions,
        // which would otherwise change the key set while it is being iterated.
        val activeSessionsSnapshot = FeatureUsageTracker.activeSessions.keys.toList()
        val consentPrefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs").edit()
        val activeModPrefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs").edit()

        for (tag in activeSessionsSnapshot) {
            FeatureUsageTracker.stopLocalMeter(context, tag)
            FeatureUsageTracker.activeSessions.remove(tag)
            activeModPrefs.putBoolean("active_$tag", false)
            activeModPrefs.remove("activated_at_$tag")
            consentPrefs.putBoolean("consent_$tag", false)
        }

        // This loop also covers features that had no running session, so every known feature ends
        // up with false consent and active flags.
        for (meta in FeatureUsageTracker.getEffectiveFeatures()) {
            FeatureUsageTracker.consentedFeaturesCache[meta.tag] = false
            FeatureUsageTracker.activeFeaturesCache[meta.tag] = false
            consentPrefs.putBoolean("consent_${meta.tag}", false)
            activeModPrefs.putBoolean("active_${meta.tag}", false)
        }

        // If anything throws before this point, none of the batched edits are saved.
        consentPrefs.apply()
        activeModPrefs.apply()

        // Listeners are notified on the main dispatcher only after the caches already read false.
        withContext(Dispatchers.Main) {
            FeatureUsageTracker.notifyAllMetersChanged()
        }

        if (FeatureUsageTracker.hasPendingUsage()) {
            FeatureUsageTracker.flushPendingUsage(context)
        }
    } catch (e: Exception) {
        SafeLog.e("FeatureUsageTracker", "stopAllFeatures failed", e)
    }
}
