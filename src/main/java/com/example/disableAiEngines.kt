/*
 * Turns off Spidey AI and the Venom AI master switch, both in user preferences and in each
 * engine's own saved config, so the two stores agree.
 */
package com.example

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.util.SpideyAiEngine
import com.example.util.VenomAiEngine

private suspend fun disableAiEngines(userPrefs: UserPreferencesRepository, context: Context) {
    // Disable Spidey AI and save its disabled configuration
    userPrefs.setSpideyAiEnabled(false)
    // Loading first and then copying keeps every other saved field; only isEnabled changes.
    val spideyConfig = SpideyAiEngine.loadConfig(context)
    SpideyAiEngine.saveConfig(context, spideyConfig.copy(isEnabled = false))

    // Disable the Venom AI master switch and save its disabled configuration
    userPrefs.setVenomAiMasterEnabled(false)
    val venomConfig = VenomAiEngine.loadConfig(context)
    VenomAiEngine.saveConfig(context, venomConfig.copy(isEnabled = false))
}
