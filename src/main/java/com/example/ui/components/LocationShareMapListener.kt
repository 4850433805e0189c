/*
 * Turns map events into sheet state. Each scroll sends the map centre to the point-chosen
 * callback, and each zoom recomputes whether zooming in and out is still allowed. The callback is
 * read through a State on every event, so the newest lambda is used without building a new
 * listener.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent

/**
 * Listens to the map. A scroll picks the spot under the centre, and a zoom
 * change updates whether the zoom buttons can still be used.
 */
internal class LocationShareMapListener(
    private val pointChosen: State<(Double, Double) -> Unit>,
    private val mapHolder: LocationShareMapHolder,
    private val canZoomIn: MutableState<Boolean>,
    private val canZoomOut: MutableState<Boolean>
) : MapListener {
    override fun onScroll(event: ScrollEvent?): Boolean {
        val centre = event?.source?.mapCenter
        if (centre != null) {
            pointChosen.value.invoke(centre.latitude, centre.longitude)
        }
        return true
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        // With no event, the level comes from the held view, and 16.0 is used if that view is gone
        // too.
        val level = event?.zoomLevel
            ?: mapHolder.view?.zoomLevelDouble ?: 16.0
        canZoomIn.value = LocationShareZoom.canZoomIn(level)
        canZoomOut.value = LocationShareZoom.canZoomOut(level)
        return true
    }
}
