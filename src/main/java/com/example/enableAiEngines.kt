/*
 * Mirrors disableAiEngines: turns both engines on in user preferences and in their saved configs,
 * then charges one credit for the Spidey AI action.
 */
package com.example

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.util.FeatureUsageTracker
import com.example.util.SpideyAiEngine
import com.example.util.VenomAiEngine

private suspend fun enableAiEngines(userPrefs: UserPreferencesRepository, context: Context) {
    // 1. ENABLING SPIDEY AI
    userPrefs.setSpideyAiEnabled(true)
    // Loading then copying keeps the other config fields; only isEnabled is set.
    val spideyConfig = SpideyAiEngine.loadConfig(context)
    SpideyAiEngine.saveConfig(context, spideyConfig.copy(isEnabled = true))

    // 2. ENABLING VENOM AI
    userPrefs.setVenomAiMasterEnabled(true)
    val venomConfig = VenomAiEngine.loadConfig(context)
    // The credit is charged only after both saves return; if an earlier call throws, nothing is
    // charged.
    VenomAiEngine.saveConfig(context, venomConfig.copy(isEnabled = true))
    
    // Charge one credit for the Spidey AI action
    FeatureUsageTracker.chargeAction(context, "SPIDEY_AI", 1, "Spidey AI Caller Insight")
}
