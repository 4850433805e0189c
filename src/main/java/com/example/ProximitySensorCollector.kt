/*
 * Ignores the pair's contents, so every emission, whatever its values, triggers
 * activity.updateProximitySensor.
 */
package com.example

import kotlinx.coroutines.flow.FlowCollector

/** Re-evaluates the proximity sensor on each combined emission. */
class ProximitySensorCollector(
    private val activity: CallActivity,
) : FlowCollector<Pair<AudioRouteType, Boolean>> {
    override suspend fun emit(value: Pair<AudioRouteType, Boolean>) {
        activity.updateProximitySensor()
    }
}
