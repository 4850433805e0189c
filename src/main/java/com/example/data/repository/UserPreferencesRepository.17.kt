/*
 * Keeps user preferences in DataStore and mirrors each write into SharedPreferences, reading
 * either store and accepting a value found in either. Startup code calls settleAssistantDefaults
 * once per launch. It decides the Spidey-AI answer, then the Tron-AI answer, writes each through
 * its write helper and then marks it settled, so later calls return early. The Tron-AI step may
 * also switch the theme through putConsoleLookDown.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.example.util.SafeLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore-backed user preferences.
 * SharedPreferences are dual-written so values can also be read synchronously.
 */
class UserPreferencesRepository(private val context: Context) {

    /**
     * Emits false while the key has never been written, and again whenever DataStore changes.
     */
    val cloudTagsFavoritesPremiumEnabled: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED] ?: false }

    val staffPermLeadExport: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.STAFF_PERM_LEAD_EXPORT] ?: false }

    /**
     * Settles the Spidey-AI and Tron-AI defaults once. Stored values or an earlier choice are kept;
     * otherwise a fresh answer is written. For Tron-AI an existing theme mode decides the answer.
     */
    suspend fun settleAssistantDefaults() {
        // One snapshot is read up front, so later reads in this method do not see the edits it
        // makes.
        val prefs = context.dataStore.data.first()
        // A settled marker in either store counts, so settling never repeats after a mirror was
        // written.
        val spideySettled = prefs[Keys.SPIDEY_AI_DEFAULT_SETTLED] == true ||
            sharedPrefs.getBoolean("spidey_ai_default_settled", false)
        val tronSettled = prefs[Keys.TRON_AI_DEFAULT_SETTLED] == true ||
            sharedPrefs.getBoolean("tron_ai_default_settled", false)
        // Returns only when both are settled; otherwise each assistant is checked on its own
        // below.
        if (spideySettled && tronSettled) return

        if (!spideySettled) {
            val storedSpidey = prefs[Keys.SPIDEY_AI_ENABLED]
            // Presence counts even when the stored value is false.
            val hasSpideyValue = storedSpidey != null || sharedPrefs.contains("spidey_ai_enabled")
            // With a choice flag but no stored value, this falls back to true, so
            // answerGiven(true) is used.
            val spideyEnabled = storedSpidey ?: sharedPrefs.getBoolean("spidey_ai_enabled", true)
            val spideyChoiceMade = prefs[Keys.SPIDEY_AI_CHOICE_MADE] == true ||
                sharedPrefs.getBoolean("spidey_ai_choice_made", false)
            // A fresh answer is used only when there is neither a choice flag nor a stored value
            // in either store.
            val spideyAnswer = if (!spideyChoiceMade && !hasSpideyValue) {
                AiAssistantDefaults.freshAnswer()
            } else {
                AiAssistantDefaults.answerGiven(spideyEnabled)
            }
            writeSpideyAnswer(spideyAnswer)
            writeSpideyPlainCopies(spideyAnswer.enabled)
            sharedPrefs.edit().putBoolean("spidey_ai_default_settled", true).apply()
            // The settled marker is written after the answer, so a run stopped before this point
            // settles Spidey-AI again on the next call.
            context.dataStore.edit { p -> p[Keys.SPIDEY_AI_DEFAULT_SETTLED] = true }
        }
        // Also reached after Spidey-AI was just settled, so one call can settle both.
        if (tronSettled) return

        val storedTron = prefs[Keys.TRON_AI_ENABLED]
        val hasTronValue = storedTron != null || sharedPrefs.contains("tron_ai_enabled")
        val tronEnabled = storedTron ?: sharedPrefs.getBoolean("tron_ai_enabled", true)
        val tronChoiceMade = prefs[Keys.TRON_AI_CHOICE_MADE] == true ||
            sharedPrefs.getBoolean("tron_ai_choice_made", false)
        // DataStore wins over SharedPreferences; a null theme only when neither holds one.
        val themeMode = prefs[Keys.THEME_MODE] ?: sharedPrefs.getString("theme_mode", null)
        val hasThemeMode = themeMode != null
        val tronAnswer = if (!tronChoiceMade && !hasTronValue) {
            if (hasThemeMode) {
                // An existing theme of "tron_ai" gives answerGiven(true), while any other theme
                // string gives answerGiven(false).
                AiAssistantDefaults.answerGiven(themeMode?.equals("TRON_AI", ignoreCase = true) == true)
            } else {
                AiAssistantDefaults.freshAnswer()
            }
        } else {
            AiAssistantDefaults.answerGiven(tronEnabled)
        }
        writeTronAiAnswer(tronAnswer)
        // Without a chosen theme, an enabled Tron-AI also switches the look to the console theme.
        if (!hasThemeMode && tronAnswer.enabled) {
            putConsoleLookDown()
        }
        sharedPrefs.edit().putBoolean("tron_ai_default_settled", true).apply()
        context.dataStore.edit { p -> p[Keys.TRON_AI_DEFAULT_SETTLED] = true }
    }

    /**
     * SharedPreferences apply() returns before its disk write, while the DataStore edit suspends
     * until stored.
     */
    private suspend fun writeSpideyAnswer(answer: AiAssistantAnswer) {
        sharedPrefs.edit()
            .putBoolean("spidey_ai_enabled", answer.enabled)
            .putBoolean("spidey_ai_choice_made", answer.choiceMade)
            .apply()
        context.dataStore.edit { p ->
            p[Keys.SPIDEY_AI_ENABLED] = answer.enabled
            p[Keys.SPIDEY_AI_CHOICE_MADE] = answer.choiceMade
        }
    }

    private suspend fun writeTronAiAnswer(answer: AiAssistantAnswer) {
        sharedPrefs.edit()
            .putBoolean("tron_ai_enabled", answer.enabled)
            .putBoolean("tron_ai_choice_made", answer.choiceMade)
            .apply()
        context.dataStore.edit { p ->
            p[Keys.TRON_AI_ENABLED] = answer.enabled
            p[Keys.TRON_AI_CHOICE_MADE] = answer.choiceMade
        }
    }

    /** Copies the Spidey-AI flag into the plain SharedPreferences files that other readers use. */
    private fun writeSpideyPlainCopies(enabled: Boolean) {
        // Any failure here is only logged, so settling still continues and writes the settled
        // markers.
        try {
            context.getSharedPreferences("whocaller_app_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("spidey_ai_enabled", enabled)
                .apply()
            context.getSharedPreferences("spidey_ai_preferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("spidey_enabled", enabled)
                .apply()
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }

    /** Remembers the current base theme and switches the theme mode to "TRON_AI". */
    private suspend fun putConsoleLookDown() {
        // The base is read before theme_mode is overwritten with "TRON_AI" below.
        val base = baseThemeModeSync()
        sharedPrefs.edit()
            .putString("theme_mode_base", base)
            .putString("theme_mode", "TRON_AI")
            .apply()
        context.dataStore.edit { p ->
            p[Keys.THEME_MODE_BASE] = base
            p[Keys.THEME_MODE] = "TRON_AI"
        }
    }

    /**
     * Writes the SharedPreferences copy first, then DataStore, which also makes
     * cloudTagsFavoritesPremiumEnabled emit the new value.
     */
    suspend fun setCloudTagsFavoritesPremiumEnabled(enabled: Boolean) {
        sharedPrefs.edit()
            .putBoolean("cloud_tags_favorites_premium_enabled", enabled)
            .apply()
        context.dataStore.edit { p -> p[Keys.CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED] = enabled }
    }

}
