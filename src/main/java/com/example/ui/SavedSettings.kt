/*
 * Holds three stored preferences in process-wide fields so first-frame code can read them without
 * waiting. warmUp starts one IO coroutine that reads them from the repository in turn and sets
 * each field as its value arrives. Until then a field stays null, and one field may already be set
 * while the others are still null.
 */
package com.example.ui

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Stored settings needed by the first frame: the theme mode, the base theme mode and whether the
 * Business tab is the default. They are read once in the background; until that read finishes each
 * value is null.
 */
object SavedSettings {

    @Volatile
    var themeMode: String? = null
        private set

    @Volatile
    var baseThemeMode: String? = null
        private set

    @Volatile
    var defaultTabBusinessEnabled: Boolean? = null
        private set

    /**
     * Set before the launch and never reset, so each process reads the preferences at most once.
     */
    @Volatile private var started = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Starts the background read; later calls do nothing. */
    fun warmUp(context: Context) {
        if (started) return
        started = true
        // Keeping the application context, not the passed one, stops the background read from
        // holding on to a short-lived context.
        val appContext = context.applicationContext
        scope.launch {
            try {
                val repository = UserPreferencesRepository(appContext!!)
                themeMode = repository.themeModeSync()
                baseThemeMode = repository.baseThemeModeSync()
                defaultTabBusinessEnabled = repository.isDefaultTabBusinessEnabledSync()
            } catch (e: Exception) {
                // If a read fails, fields already set keep their values and the rest stay null.
                SafeLog.w("SavedSettings", "The stored answers for the first frame could not be read", e)
            }
        }
    }
}
