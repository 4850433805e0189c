/*
 * World clock: an added city is kept across reads and not added twice, a removed one is gone, and
 * each city's time is shown in its own zone.
 */
package com.example.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorldClockManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun citiesAreKeptAndShownInTheirZone() {
        val paris = WorldClockManager.PRESET_GLOBAL_CITIES.single { it.id == "paris" }
        WorldClockManager.addCity(app, paris)
        WorldClockManager.addCity(app, paris)
        assertEquals(1, WorldClockManager.loadSelectedCities(app).count { it.id == "paris" })

        WorldClockManager.removeCity(app, "london")
        val cities = WorldClockManager.loadSelectedCities(app)
        assertFalse(cities.any { it.id == "london" })
        assertEquals(WorldClockManager.DEFAULT_CITIES.size, cities.size)

        val tokyo = cities.single { it.id == "tokyo" }
        // 2026-01-01 00:00:00 UTC is 09:00 in Tokyo.
        assertEquals("09:00:00", WorldClockManager.getTimeFormatted(tokyo, is24Hour = true, date = Date(1_767_225_600_000L)))
    }
}
