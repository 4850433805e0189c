/*
 * Reads each known feature's stored active and consent flags and re-persists the active state of
 * any feature that is active, consented or has a live session. It then starts the ticker while
 * usage is pending or meters are running. Failures are logged as warnings.
 */
package com.example.util

import android.content.Context

// Syncs consented and running services to the cloud.
internal fun syncAllActiveServicesToCloud(context: Context) {
    try {
        val activeModPrefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
        val consentPrefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")

        FeatureUsageTracker.getEffectiveFeatures().forEach { meta ->
            val hasConsent = consentPrefs.getBoolean("consent_${meta.tag}", false)
            // Consent alone counts as active: consent true with active false still gives isActive
            // true.
            val isActive = activeModPrefs.getBoolean("active_${meta.tag}", false) || hasConsent
            val session = FeatureUsageTracker.activeSessions[meta.tag]
            
            if (isActive || session != null) {
                // The state passed is always true because the if already requires it, so inactive
                // features are never written here.
                FeatureUsageTracker.persistActiveModuleState(context, meta.tag, isActive || session != null)
            }
        }
        
        // Keep the ticker running while usage is pending or meters are running
        if (FeatureUsageTracker.hasPendingUsage() || FeatureUsageTracker.hasRunningMeters()) {
            FeatureUsageTracker.ensureTickerRunning(context)
        }
    } catch (e: Exception) {
        SafeLog.w("FeatureUsageTracker", "Failed to syncAllActiveServicesToCloud: ${e.message}")
    }
}
