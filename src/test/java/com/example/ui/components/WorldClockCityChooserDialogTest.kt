/*
 * The world-clock chooser: a searched city tapped in the list joins the chosen cities, and a
 * chosen city tapped again leaves; every change goes to onCitiesChanged.
 */
package com.example.ui.components

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.util.WorldClockManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorldClockCityChooserDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun addsAndRemovesCities() {
        val london = WorldClockManager.PRESET_GLOBAL_CITIES.first { it.id == "london" }
        var changes = listOf<List<String>>()
        compose.setContent {
            WorldClockCityChooserDialog(
                selectedCities = listOf(london),
                onDismiss = {},
                onCitiesChanged = { cities -> changes = changes + listOf(cities.map { it.id }) },
            )
        }
        compose.onNode(hasSetTextAction()).performTextInput("Tokyo")
        compose.onNode(hasText("Tokyo") and !hasSetTextAction()).performClick()
        compose.onNodeWithText("London").performClick()
        assertEquals(listOf(listOf("london", "tokyo"), listOf("tokyo")), changes)
    }
}
