/*
 * Keeps the osmdroid overlays now on the map so they can be found again: one range polygon, its
 * centre, and markers by key.
 */
package com.example.ui.screens

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/** Map overlays currently drawn: range polygon, its centre and the markers by key. */
internal class CustomerRadarDrawnState {
    var range: Polygon? = null
    var centre: GeoPoint? = null
    val markers = HashMap<String, Marker>()
}
