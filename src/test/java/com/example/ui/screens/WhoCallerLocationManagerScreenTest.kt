/*
 * The location manager keeps a place: a name and two coordinates typed into the editor are saved
 * in LocationManagerStore and the place shows in the list.
 */
package com.example.ui.screens

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.FreshInstall
import com.example.util.LocationManagerStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhoCallerLocationManagerScreenTest {
    @get:Rule
    val compose = createComposeRule()

    // Robolectric has no key store: the vault's stores open as plain preferences.
    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun savingTheEditorKeepsThePlace() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        compose.setContent { WhoCallerLocationManagerScreen(onClose = {}) }
        compose.waitForIdle()
        compose.onNodeWithText("Save my current place").performClick()
        compose.onNodeWithText("Location name").performTextInput("Office")
        compose.onNodeWithText("Latitude").performTextInput("12.5")
        compose.onNodeWithText("Longitude").performTextInput("77.25")
        compose.onNodeWithText("Save this place").performScrollTo().performClick()

        compose.waitUntil(5_000) { runBlocking { LocationManagerStore.locations(app) }.isNotEmpty() }
        val saved = runBlocking { LocationManagerStore.locations(app) }.single()
        assertEquals("Office", saved.label)
        assertEquals(12.5, saved.latitude, 1e-9)
        assertEquals(77.25, saved.longitude, 1e-9)
        compose.onNodeWithText("Office").assertExists()
    }
}
