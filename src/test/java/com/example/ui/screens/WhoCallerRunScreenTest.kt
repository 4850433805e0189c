/*
 * WhoCaller Run: with location allowed and GPS on, a started run adds up the distance between the
 * fixes the phone reports, and ending it shows the summary with that distance.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The default 470dp-high screen leaves the run buttons no room; a phone-sized screen is used.
@Config(qualifiers = "w411dp-h891dp")
class WhoCallerRunScreenTest {
    @get:Rule
    val compose = createComposeRule()

    // The screen asks for a fix at most once a second, so each fix carries its own second.
    private fun fix(lat: Double, lng: Double, second: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        time = System.currentTimeMillis() + second * 1000
        elapsedRealtimeNanos = second * 1_000_000_000L
    }

    /** Opens the run screen with GPS on and starts an outdoor run; returns the location manager that feeds it. */
    private fun startOutdoorRun(): LocationManager {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        compose.setContent { WhoCallerRunScreen(onBack = {}) }
        compose.onNodeWithText("Start Outdoor Run").performClick()
        compose.waitForIdle()
        return lm
    }

    @Test
    fun endingARunShowsTheDistanceCovered() {
        val lm = startOutdoorRun()
        // Two fixes 0.01° of latitude apart: about 1.11 km.
        shadowOf(lm).simulateLocation(fix(12.9700, 77.5900, 1))
        shadowOf(lm).simulateLocation(fix(12.9800, 77.5900, 2))
        compose.waitForIdle()
        compose.onNodeWithText("End Run").performClick()
        compose.onNodeWithText("Run Completed!").assertExists()
        compose.onNodeWithText("1.11 km").assertExists()
    }

    @Test
    fun movingWhilePausedIsNotCountedAfterResume() {
        val lm = startOutdoorRun()
        shadowOf(lm).simulateLocation(fix(12.9700, 77.5900, 1))
        compose.waitForIdle()
        compose.onNodeWithText("Pause").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Resume").performClick()
        compose.waitForIdle()
        // The first fix after resuming is 1.11 km away, reached while paused; only the next
        // 0.01° step is run.
        shadowOf(lm).simulateLocation(fix(12.9800, 77.5900, 2))
        shadowOf(lm).simulateLocation(fix(12.9900, 77.5900, 3))
        compose.waitForIdle()
        compose.onNodeWithText("End Run").performClick()
        compose.onNodeWithText("Run Completed!").assertExists()
        compose.onNodeWithText("1.11 km").assertExists()
    }
}
