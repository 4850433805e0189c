/*
 * Stores a single opt-in flag in encrypted preferences and exposes it as a flow that stays false
 * until refresh or setEnabled runs. refresh copies the stored value into the flow; setEnabled
 * persists the value, updates the flow, then reports consent to the usage tracker. Storage errors
 * are logged by exception class name only and never thrown.
 */
package com.example.ui.components

import android.content.Context
import com.example.util.FeatureUsageTracker
import com.example.util.SafeLog
import com.example.util.SecurePreferencesVault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-device opt-in for the "shared workspace" sync of the contact CRM.
 *
 * The switch lives in encrypted storage and defaults OFF.
 */
object CrmSharedWorkspaceSync {
    private const val PREFS_FILE = "whocaller_crm_workspace"
    private const val KEY_ENABLED = "shared_workspace_sync_enabled"
    private const val TAG = "CrmSharedWorkspace"

    private val _enabled = MutableStateFlow(false)
    /** Observable opt-in. */
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** Re-reads the persisted switch and mirrors it into [enabled]. */
    fun refresh(context: Context): Boolean {
        val on = readStored(context)
        if (_enabled.value != on) _enabled.value = on
        return on
    }

    /**
     * Each call re-reads storage and may update the flow, so it is not a cached lookup.
     */
    fun isEnabled(context: Context): Boolean = refresh(context)

    fun setEnabled(context: Context, enabled: Boolean) {
        writeStored(context, enabled)
        // Updated whether or not the write succeeded; a later refresh re-syncs it with storage.
        _enabled.value = enabled
        // Consent is reported on every call, even when the value is unchanged.
        FeatureUsageTracker.setUserConsent(
            context,
            "CLOUD_CRM_SYNC",
            enabled
        )
    }

    private fun readStored(context: Context): Boolean {
        return try {
            SecurePreferencesVault.getEncryptedPrefs(context, PREFS_FILE)
                .getBoolean(KEY_ENABLED, false)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The shared workspace switch could not be read: ${e.javaClass.simpleName}")
            // Any read failure counts as off, matching the default.
            false
        }
    }

    private fun writeStored(context: Context, enabled: Boolean) {
        try {
            SecurePreferencesVault.getEncryptedPrefs(context, PREFS_FILE)
                .edit()
                .putBoolean(KEY_ENABLED, enabled)
                .apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The shared workspace switch could not be saved: ${e.javaClass.simpleName}")
        }
    }
}
