/*
 * Outside an active call, clears near-ear state and restores brightness before refreshing the
 * proximity sensor.
 */
package com.example

internal fun updateProximity(activity: CallActivity) {
    if (activity.screenState != CallScreenState.ACTIVE) {
        activity.nearEar = false
        activity.restoreCallScreenBrightness()
    }
    activity.updateProximitySensor()
}
