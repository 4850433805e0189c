/*
 * Finding where the phone is for the weather: a position the phone remembers is used when a fresh
 * fix does not come within the time allowed.
 */
package com.example.util

import android.location.Location
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherServiceTest {
    @Test
    fun rememberedPositionIsUsedWhenTheFreshSearchOutlastsTheBudget() = runTest {
        val oslo = Location("network").apply { latitude = 59.91; longitude = 10.75; time = System.currentTimeMillis() }
        val found = WeatherService.awaitPosition(
            askForFreshPosition = { delay(2_000); null },
            askForRememberedPosition = { oslo },
            timeoutMillis = 1_000,
        )
        assertEquals(oslo, found)
    }
}
