/*
 * The run map's rules: missing fixes are no places, a single place draws no line, and the map
 * points at the whole trail, the runner during a live run, or the whole world with nothing known.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RunMapRouteTest {
    private val trail = listOf(
        RunMapPoint(0.0, 0.0),
        RunMapPoint(16.50, 81.50),
        RunMapPoint(Double.NaN, 81.5),
        RunMapPoint(16.60, 81.70),
    )

    @Test
    fun onlyRealFixesMakeTheTrail() {
        assertEquals(listOf(RunMapPoint(16.50, 81.50), RunMapPoint(16.60, 81.70)), RunMapRoute.realPlaces(trail))
        assertTrue(RunMapRoute.hasTrail(trail))
        assertFalse(RunMapRoute.drawsTrailLine(listOf(RunMapPoint(16.5, 81.5), RunMapPoint(16.5, 81.5))))
    }

    @Test
    fun mapPointsAtTrailRunnerOrWorld() {
        val finished = RunMapRoute.targetFor(trail, isLive = false, fallbackCenter = null, width = 1080, height = 1920)
        assertEquals(16.55, finished.latitude, 1e-9)
        assertEquals(81.60, finished.longitude, 1e-9)
        assertTrue(finished.zoom in 3.0..18.0)

        val live = RunMapRoute.targetFor(trail, isLive = true, fallbackCenter = null, width = 1080, height = 1920)
        assertEquals(81.70, live.longitude, 1e-9)

        assertTrue(RunMapRoute.targetFor(emptyList(), false, null, 1080, 1920).showsWholeWorld)
    }
}
