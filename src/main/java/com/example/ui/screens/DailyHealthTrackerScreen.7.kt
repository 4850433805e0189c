/*
 * Writes Compose state holders through small setters, reads a float state, and rebuilds the habit
 * list from a JSON array stored under one preferences key. The updateEditorField wrappers take the
 * text first and the state second, then forward to the setEditorField setters, which take them in
 * the opposite order.
 */
package com.example.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small private helpers for the daily health tracker screen: state setters used by the habit
// editor and the screen, a float reader, and a loader that reads saved custom habits from
// shared preferences and falls back to the default habits.
private fun updateEditorField3(s: String, state: MutableState<String>) { setEditorField8(state, s) }
/**
 * Forwards to setEditorField8, the same target as updateEditorField3, so both write the given
 * state in the same way.
 */
private fun updateEditorField4(s: String, state: MutableState<String>) { setEditorField8(state, s) }
private fun updateEditorField5(s: String, state: MutableState<String>) { setEditorField11(state, s) }

private fun loadHabits(prefs: SharedPreferences): List<HealthHabit> {
    // A missing key returns the defaults without any parsing.
    val json = prefs.getString("custom_habits_json_v2", null) ?: return HealthHabit.defaultHabits
    // An empty string would fail to parse as a JSON array, so it returns the defaults before
    // parsing.
    if (json.isEmpty()) return HealthHabit.defaultHabits
    return try {
        val arr = org.json.JSONArray(json)
        val list = mutableListOf<HealthHabit>()
        // If any element is not a JSON object, or HealthHabit.fromJson throws on it, control jumps
        // to the catch, and the defaults replace every saved habit.
        for (i in 0 until arr.length()) {
            list.add(HealthHabit.fromJson(arr.getJSONObject(i)))
        }
        // A stored "[]" parses but yields no habits, so the defaults are returned instead of an
        // empty parsed list.
        if (list.isEmpty()) HealthHabit.defaultHabits else list
    } catch (_: Exception) {
        HealthHabit.defaultHabits
    }
}

private fun readFloat(state: State<Float>): Float = state.value

private fun setScreenText(state: MutableState<String>, s: String) { state.value = s }

/**
 * Writing intValue sets the Int directly, without boxing it.
 */
private fun setScreenInt(state: MutableIntState, i: Int) { state.intValue = i }

private fun setHabitList(state: MutableState<List<HealthHabit>>, list: List<HealthHabit>) { state.value = list }

private fun setSelectedHabit(state: MutableState<HealthHabit>, habit: HealthHabit) { state.value = habit }

private fun setEditingHabit(state: MutableState<HealthHabit?>, habit: HealthHabit?) { state.value = habit }

private fun setEditorField2(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorField5(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorField8(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorField11(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorField17(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorField20(state: MutableState<String>, s: String) { state.value = s }
