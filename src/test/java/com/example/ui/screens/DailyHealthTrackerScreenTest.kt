/*
 * Adding a habit in the daily health tracker puts it on today's checklist and keeps it in the
 * tracker's preferences. A new user starts with no streak, and days skipped break it.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.FreshInstall
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
// The default 470dp-high screen leaves the editor's buttons no room; a taller screen is used (at
// 411dp wide a Material text field in a dialog never settles under Robolectric).
@Config(qualifiers = "h891dp")
class DailyHealthTrackerScreenTest {
    @get:Rule
    val compose = createComposeRule()

    // Robolectric has no key store: the vault's stores open as plain preferences.
    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun addedHabitIsListedAndSaved() {
        compose.setContent { DailyHealthTrackerScreen(onBack = {}) }

        compose.onNodeWithText("Add Habit").performClick()
        compose.onNodeWithText("Habit Title").performTextInput("Evening walk")
        compose.onNodeWithText("SAVE ITEM").performClick()

        compose.onNodeWithText("Evening walk").assertExists()
        val stored = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("who_health_tracker_prefs", Context.MODE_PRIVATE)
            .getString("custom_habits_json_v2", "")
        assertTrue(stored!!.contains("Evening walk"))
    }

    @Test
    fun newUserStartsWithNoStreak() {
        compose.setContent { DailyHealthTrackerScreen(onBack = {}) }

        compose.onNodeWithText("0 Day Streak").assertExists()
    }

    @Test
    fun skippedDaysBreakTheStreak() {
        val threeDaysAgo = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -3) }.time)
        val habits = JSONArray().put(HealthHabit(title = "Evening walk", isCompleted = true).toJson())
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("who_health_tracker_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_active_date", threeDaysAgo)
            .putInt("health_streak_days", 5)
            .putString("custom_habits_json_v2", habits.toString())
            .commit()

        compose.setContent { DailyHealthTrackerScreen(onBack = {}) }

        compose.onNodeWithText("1 Day Streak").assertExists()
    }
}
