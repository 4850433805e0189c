/*
 * Persists the call-screening assistant's settings and turns them into a system prompt. loadConfig
 * builds a SpideyConfig mostly from the dedicated preference file, using the signed-in user's
 * profile for defaults and the email. Its enabled flag is resolved across three preference files
 * in a fixed precedence. saveConfig writes every field back to the dedicated file and mirrors the
 * enabled flag into the two other files and a preferences repository, so all readers agree.
 * buildSystemPrompt depends only on its config argument and composes the prompt text.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Spidey AI configuration storage and system prompt construction.
 */
object SpideyAiEngine {

    /**
     * Dedicated file holding every SpideyConfig field; only the enabled flag is also copied
     * elsewhere.
     */
    private const val PREFS_NAME = "spidey_ai_preferences"

    /**
     * Spidey AI persona definitions
     */
    const val PERSONA_GUARDIAN = "GUARDIAN"
    /**
     * These strings are stored as the persona preference and matched in buildSystemPrompt; any
     * other stored value still loads and gets the generic instruction.
     */
    const val PERSONA_FRIENDLY = "FRIENDLY"
    const val PERSONA_CONCISE = "CONCISE"
    const val PERSONA_SPIDER_SENSE = "SPIDER_SENSE"

    /**
     * Data class mapped from persistent storage.
     */
    data class SpideyConfig(
        val isEnabled: Boolean = false,
        val persona: String = PERSONA_SPIDER_SENSE,
        val userName: String = "",
        val userRole: String = "",
        val companyName: String = "",
        val customInstructions: String = "Always identify unknown callers instantly. Warn of potential phishing, credit card promotions, and robocalls.",
        val autoScreenUnsaved: Boolean = false,
        val autoBlockScams: Boolean = true,
        val googleAuthEmail: String = ""
    )

    /**
     * Screening evaluation output structure
     */
    data class ScreeningDecision(
        val transcription: String,
        val callerIntent: String,
        val riskScore: Float,
        val recommendedAction: String,
        val suggestedAiSpokenResponse: String
    )

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Each field falls back to a default only when its key was never written, because getString
     * returns a stored empty string as it is.
     */
    fun loadConfig(context: Context): SpideyConfig {
        val prefs = getPrefs(context)
        
        // Read existing whocaller global preference keys to sync already active config
        val whoCallerPrefs = context.getSharedPreferences("whocaller_app_prefs", Context.MODE_PRIVATE)
        // The local settings file is consulted before the app-wide file, which is consulted before
        // the dedicated file.
        val localPrefs = context.getSharedPreferences("whocaller_local_settings", Context.MODE_PRIVATE)
        
        // contains() separates an absent key from a stored false, so the first file that has the
        // key wins even with false; for example, local absent, app file false and dedicated true
        // gives false.
        val enabled = when {
            localPrefs.contains("spidey_ai_enabled") -> localPrefs.getBoolean("spidey_ai_enabled", false)
            whoCallerPrefs.contains("spidey_ai_enabled") -> whoCallerPrefs.getBoolean("spidey_ai_enabled", false)
            prefs.contains("spidey_enabled") -> prefs.getBoolean("spidey_enabled", false)
            else -> false
        }
        
        // The current profile is read once per call and supplies the defaults for the name, the
        // company and the email.
        val userProfile = SessionAuthManager.currentUser.value
        val persona = prefs.getString("persona", PERSONA_SPIDER_SENSE) ?: PERSONA_SPIDER_SENSE
        val userName = prefs.getString("user_name", userProfile?.displayName ?: "") ?: ""
        val userRole = prefs.getString("user_role", "") ?: ""
        val companyName = prefs.getString("company_name", userProfile?.businessName ?: "") ?: ""
        // This default repeats SpideyConfig's default text; they must stay identical for a fresh
        // install to match a default-constructed config.
        val instructions = prefs.getString("custom_instructions", "Always identify unknown callers instantly. Warn of potential phishing, credit card promotions, and robocalls.") ?: ""
        val autoScreenUnsaved = prefs.getBoolean("auto_screen_unsaved", false)
        val autoBlockScams = prefs.getBoolean("auto_block_scams", true)
        // Precedence is reversed here: a profile email overrides the stored one, which is used
        // only when there is no profile or its email is null.
        val authEmail = userProfile?.email ?: (prefs.getString("google_email", "") ?: "")

        return SpideyConfig(
            isEnabled = enabled,
            persona = persona,
            userName = userName,
            userRole = userRole,
            companyName = companyName,
            customInstructions = instructions,
            autoScreenUnsaved = autoScreenUnsaved,
            autoBlockScams = autoBlockScams,
            googleAuthEmail = authEmail
        )
    }

    /**
     * apply() commits to memory at once and to disk later, so a loadConfig straight after sees the
     * new values.
     */
    fun saveConfig(context: Context, config: SpideyConfig) {
        // Save to dedicated Spidey prefs
        getPrefs(context).edit().apply {
            putBoolean("spidey_enabled", config.isEnabled)
            putString("persona", config.persona)
            putString("user_name", config.userName)
            putString("user_role", config.userRole)
            putString("company_name", config.companyName)
            putString("custom_instructions", config.customInstructions)
            putBoolean("auto_screen_unsaved", config.autoScreenUnsaved)
            putBoolean("auto_block_scams", config.autoBlockScams)
            putString("google_email", config.googleAuthEmail)
            apply()
        }
        
        // Synchronize with standard application preferences
        try {
            // Writing the same flag to both higher-precedence files keeps loadConfig from
            // returning an older value that would otherwise shadow the dedicated file.
            context.getSharedPreferences("whocaller_app_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("spidey_ai_enabled", config.isEnabled)
                .apply()
            context.getSharedPreferences("whocaller_local_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("spidey_ai_enabled", config.isEnabled)
                .apply()
            
            // Also store the enabled flag in the user preferences repository
            val repo = UserPreferencesRepository(context.applicationContext)
            // launch returns immediately, so saveConfig finishes before the repository write does.
            CoroutineScope(Dispatchers.IO).launch {
                repo.setSpideyAiEnabled(config.isEnabled)
            }
        } catch (e: Exception) {
            // A failure while mirroring is logged and dropped, and the dedicated-file write above
            // has already been issued.
            SafeLog.w("SpideyAiEngine", "Something in this part did not work", e)
        }
    }

    /**
     * Builds the system instruction prompt from the persona and owner details.
     */
    fun buildSystemPrompt(config: SpideyConfig): String {
        // Matching is exact and case-sensitive against the PERSONA constants.
        val baseInstruction = when (config.persona) {
            PERSONA_GUARDIAN -> "You are Spidey Guardian, an impervious shield against unwanted calls and spam robocallers."
            PERSONA_FRIENDLY -> "You are Spidey Assistant, a warm, energetic, and helpful voice assistant for callers."
            PERSONA_CONCISE -> "You are Spidey AI, a lightning-fast voice assistant. You answer in 1 crisp sentence without extra words."
            PERSONA_SPIDER_SENSE -> "You are Spidey AI, an intuitive telephonic radar and security assistant. You sense unknown caller intentions instantly, protect against deception, and respond with sharp, friendly vigilance."
            else -> "You are Spidey AI, an intelligent, helpful voice telephonic assistant."
        }
        
        val sb = StringBuilder(baseInstruction)
        // Each line after this one is added only for a non-blank field, in the order owner,
        // organization, role, instructions.
        sb.append(" You are speaking live in real time over a telephone call.\n")
        
        if (config.userName.isNotBlank()) {
            sb.append("Owner: ${config.userName}.\n")
        }
        if (config.companyName.isNotBlank()) {
            sb.append("Organization: ${config.companyName}.\n")
        }
        if (config.userRole.isNotBlank()) {
            sb.append("Role: ${config.userRole}.\n")
        }
        // For example, with only userRole set to Sales, the prompt is the persona sentence plus
        // the live-call sentence, then "Role: Sales.", then the closing line.
        if (config.customInstructions.isNotBlank()) {
            sb.append("Instructions: ${config.customInstructions}\n")
        }
        
        // The closing line carries no trailing newline.
        sb.append("Respond naturally, warmly, and concisely.")
        return sb.toString()
    }
}
