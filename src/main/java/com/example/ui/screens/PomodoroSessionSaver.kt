/*
 * Compose calls dispose when its effect leaves, and the session snapshot is handed to
 * PomodoroTimerStore.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.PomodoroEngine

/** Persists the timer state whenever the screen is left. */
class PomodoroSessionSaver(
  private val context: Context,
  private val session: PomodoroEngine.Session,
) : DisposableEffectResult {

  override fun dispose() {
    // The state is taken at disposal time, not when the saver is created.
    PomodoroTimerStore.write(context, session.saveState())
  }
}
