/*
 * Returns route and near unchanged as a Pair, adding no logic.
 */
package com.example

/** Pairs the audio route with a boolean flag for the combined flow in onCreate. */
class AudioRouteCombiner {
    fun combine(route: AudioRouteType, near: Boolean): Pair<AudioRouteType, Boolean> = route to near
}
