/*
 * Peter English: a saved course opens as a lesson list; answering a lesson's scenario right and
 * finishing it awards the lesson's XP once, and a wrong answer spends a heart of the day's stamina.
 */
package com.example.ui.screens

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.util.LearningContentCache
import com.example.util.LearningContentService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeterEnglishScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun publishCourse() {
        val course = mapOf(
            "maxHearts" to 3,
            "courses" to listOf(
                mapOf(
                    "id" to "meetings", "title" to "Running a meeting", "xpReward" to 40,
                    "questions" to listOf(
                        mapOf("prompt" to "How do you open?", "options" to listOf("Let's begin", "Yo"), "correctIndex" to 0),
                        mapOf("prompt" to "How do you close?", "options" to listOf("Bye", "Thank you all"), "correctIndex" to 1),
                    ),
                ),
            ),
        )
        LearningContentCache.write(app.cacheDir, LearningContentService.MODULE_PETER_ENGLISH, course)
    }

    @Test
    fun finishingALessonAwardsItsPointsAndAWrongAnswerSpendsAHeart() {
        compose.setContent { PeterEnglishScreen(onBack = {}) }
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("Running a meeting") }
        compose.onNodeWithText("❤️ 3", substring = true).assertExists()

        compose.onNodeWithText("Running a meeting").performClick()
        compose.onNodeWithText("Yo").performClick()          // wrong: one heart gone
        compose.onNodeWithText("❤️ 2").assertExists()
        compose.onNodeWithText("Next scenario").performClick()
        compose.onNodeWithText("Thank you all").performClick() // right
        compose.onNodeWithText("Finish module").performClick()

        // One of two right: half of the 40 XP.
        compose.onNodeWithText("Module finished! +20 XP").assertExists()
        val prefs = app.getSharedPreferences("peter_english", Context.MODE_PRIVATE)
        assertEquals(20, prefs.getInt("total_xp", 0))

        // The same lesson again today earns nothing more.
        compose.onNodeWithText("Running a meeting").performClick()
        compose.onNodeWithText("Let's begin").performClick()
        compose.onNodeWithText("Next scenario").performClick()
        compose.onNodeWithText("Thank you all").performClick()
        compose.onNodeWithText("Finish module").performClick()
        compose.onNodeWithText("Module finished. Answer every scenario to earn points.").assertExists()
        assertEquals(20, prefs.getInt("total_xp", 0))
    }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextExists(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
