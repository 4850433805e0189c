/*
 * Marks one feature inactive and drops its activation timestamp. For a user deactivation it also
 * clears that feature's consent flag, then writes a STOP audit entry. Each preference write has
 * its own try, so a storage failure is logged as a warning and the later steps still run.
 */
package com.example.util

import android.content.Context

internal fun stopFeatureSession(context: Context, tag: String, reason: FeatureUsageTracker.StopReason) {
    try {
        FeatureUsageTracker.persistActiveModuleState(context, tag, false)
        
        try {
            SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
                .edit().remove("activated_at_$tag").apply()
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
        
        // Also deactivate local consent status if user explicitly deactivated
        if (reason == FeatureUsageTracker.StopReason.USER_DEACTIVATED) {
            try {
                SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
                    .edit().putBoolean("consent_$tag", false).apply()
            } catch (e: Exception) {
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
        }

        // Log session usage audit
        val meta = FeatureUsageTracker.getMetadata(tag)
        // A feature without metadata is logged under its raw tag.
        val title = meta?.title ?: tag
        // The reason text carries the enum name, for example "Stopped (USER_DEACTIVATED)".
        FeatureUsageAuditLogger.logEvent(context, tag, title, "STOP", 0L, remarks = "Stopped ($reason)")
    } catch (e: Exception) {
        SafeLog.e("FeatureUsageTracker", "Error in async stop session: ${e.message}")
    }
}
