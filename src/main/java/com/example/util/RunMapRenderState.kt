/*
 * What RunMapMap.renderTrail last drew and fitted on one map view, kept by the composable that
 * owns the view so that a recomposition with the same trail neither redraws nor refits it.
 */
package com.example.util

class RunMapRenderState {
    var drawnTrail: List<RunMapPoint>? = null
    var drawnAsLiveRun: Boolean? = null
    /** Width to height of the view at the last fit. */
    var fittedWindowSize: Pair<Int, Int>? = null
    var fittedTrail: List<RunMapPoint>? = null
}
