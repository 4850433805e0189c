/*
 * Saves PomodoroEngine.SavedState to a private SharedPreferences file opened through the
 * application context, with one key per field. write stores every field in one apply. read
 * rebuilds the state and returns null unless both the phase and state names decode to enum
 * constants. Numbers missing from the file fall back to defaults.
 */
package com.example.ui.screens

import android.content.Context

import com.example.util.PomodoroEngine

    /**
     * Keeps the Pomodoro timer on this device, so it survives the process
     * being killed.
     */
    internal object PomodoroTimerStore {

        /**
         * read and write must share this file name and these keys. Renaming one means values saved
         * under the old name are no longer read.
         */
        private const val PREFS_FILE = "whocaller_pomodoro_prefs"
        private const val KEY_PHASE = "pomodoro_phase"
        private const val KEY_STATE = "pomodoro_state"
        private const val KEY_PHASE_STARTED_AT = "pomodoro_phase_started_at"
        private const val KEY_PHASE_ENDS_AT = "pomodoro_phase_ends_at"
        private const val KEY_HELD = "pomodoro_held_millis"
        private const val KEY_WORK_MINUTES = "pomodoro_work_minutes"
        private const val KEY_BREAK_MINUTES = "pomodoro_break_minutes"
        private const val KEY_WORK_FINISHED = "pomodoro_work_finished"
        private const val KEY_BREAK_FINISHED = "pomodoro_breaks_finished"

        // What ran out, and when, so the end of a stretch outlives the session too.
        private const val KEY_ENDED_PHASE = "pomodoro_ended_phase"
        private const val KEY_ENDED_AT = "pomodoro_ended_at"

        fun read(context: Context): PomodoroEngine.SavedState? {
            // Using applicationContext opens the same preferences whichever Activity or Service
            // supplies the context.
            val preferences = context.applicationContext
                .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

            // A stretch was in progress only if its phase is recorded at all.
            val phase = preferences.getString(KEY_PHASE, null) ?: return null
            // An unknown enum name makes valueOf throw, and runCatching turns that into null. So a
            // corrupt phase discards the whole saved timer instead of crashing.
            val decodedPhase = runCatching { PomodoroEngine.Phase.valueOf(phase) }
                .getOrNull() ?: return null

            // The state is required too, so a phase without a readable state also yields null.
            val state = preferences.getString(KEY_STATE, null) ?: return null
            val decodedState = runCatching { PomodoroEngine.State.valueOf(state) }
                .getOrNull() ?: return null

            // Missing numbers default to 0 for times and counts, and to 25 work and 5 break
            // minutes. For example, a file holding only phase and state reads back as 25/5 with
            // zero finished stretches. An unreadable endedPhase becomes null without rejecting the
            // state, and endedAtMillis is read even when endedPhase is absent.
            return PomodoroEngine.SavedState(
                phase = decodedPhase,
                state = decodedState,
                phaseStartedAtMillis = preferences.getLong(KEY_PHASE_STARTED_AT, 0L),
                phaseEndsAtMillis = preferences.getLong(KEY_PHASE_ENDS_AT, 0L),
                heldMillis = preferences.getLong(KEY_HELD, 0L),
                workMinutes = preferences.getInt(
                    KEY_WORK_MINUTES,
                    25
                ),
                breakMinutes = preferences.getInt(
                    KEY_BREAK_MINUTES,
                    5
                ),
                workStretchesFinished = preferences.getInt(KEY_WORK_FINISHED, 0),
                breaksFinished = preferences.getInt(KEY_BREAK_FINISHED, 0),

                endedPhase = preferences.getString(KEY_ENDED_PHASE, null)
                    ?.let { runCatching { PomodoroEngine.Phase.valueOf(it) }.getOrNull() },
                endedAtMillis = preferences.getLong(KEY_ENDED_AT, 0L)
            )
        }

        fun write(context: Context, saved: PomodoroEngine.SavedState) {
            // Every field is rewritten on each save, so the stored values always form one whole
            // SavedState. apply commits to disk in the background, but the in-memory preferences
            // update at once, so a read right after sees the new values.
            context.applicationContext
                .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PHASE, saved.phase.name)
                .putString(KEY_STATE, saved.state.name)
                .putLong(KEY_PHASE_STARTED_AT, saved.phaseStartedAtMillis)
                .putLong(KEY_PHASE_ENDS_AT, saved.phaseEndsAtMillis)
                .putLong(KEY_HELD, saved.heldMillis)
                .putInt(KEY_WORK_MINUTES, saved.workMinutes)
                .putInt(KEY_BREAK_MINUTES, saved.breakMinutes)
                .putInt(KEY_WORK_FINISHED, saved.workStretchesFinished)
                .putInt(KEY_BREAK_FINISHED, saved.breaksFinished)

                // A cleared end is written as removal, not as an empty value, so an
                // old ending can never reappear as a new one on a later read.
                .putString(KEY_ENDED_PHASE, saved.endedPhase?.name)
                .putLong(KEY_ENDED_AT, saved.endedAtMillis)
                .apply()
        }
    }
