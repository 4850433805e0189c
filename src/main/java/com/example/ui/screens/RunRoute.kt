/*
 * Keeps a run's route as an ordered list of GPS points, and bumps a Compose int state counter on
 * every change so readers of version redraw.
 */
package com.example.ui.screens

import androidx.compose.runtime.mutableIntStateOf

/**
 * Koşunun polyline'ı: çizim için noktalar.
 */
private class RunRoute {
    private val points = mutableListOf<GpsCoordinate>()

    /** Nokta listesi her değiştiğinde artan sayaç; okuyanlar yeniden çizilir. */
    private val changeCounter = mutableIntStateOf(0)
    /**
     * Reading this in composition subscribes to changeCounter, the only observable part, since
     * points is a plain list.
     */
    val version: Int get() = changeCounter.intValue

    val isEmpty: Boolean get() = points.isEmpty()
    val last: GpsCoordinate? get() = points.lastOrNull()
    /**
     * Returns a copy, so later add calls do not change a list already handed out.
     */
    fun snapshot(): List<GpsCoordinate> = points.toList()

    fun start(coord: GpsCoordinate) {
        points.clear()
        points += coord
        changeCounter.intValue++
    }

    fun add(coord: GpsCoordinate) {
        points += coord
        changeCounter.intValue++
    }

    fun clear() {
        if (points.isEmpty()) return // silinecek bir şey yok → sayaç değişmez
        points.clear()
        changeCounter.intValue++
    }
}
