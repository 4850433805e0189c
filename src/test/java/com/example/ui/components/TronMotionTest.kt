/*
 * The shell's motion helpers: with the system's animations off, the energy title starts no
 * infinite clock.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.TextStyle
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TronMotionTest {
    @get:Rule
    val compose = createComposeRule()

    @After
    fun motionBackOn() {
        TronMotionScale.scale.value = 1f
    }

    @Test
    fun energyTextStaysStillWithAnimationsOff() {
        TronMotionScale.load(ApplicationProvider.getApplicationContext())
        TronMotionScale.scale.value = 0f
        TronProcessClock.clock = null
        compose.setContent {
            TronRedBlueEnergyText(text = "WHOCALLER", color = Color.White, style = TextStyle.Default, shadowColor = Color.Red)
        }
        compose.waitForIdle()
        assertNull(TronProcessClock.clock)
    }
}
