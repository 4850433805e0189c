/*
 * Applies the saved audio boost preference to the call screen state: ringing or active calls
 * follow the preference, while a disconnected call turns any running boost off.
 */
package com.example

import com.example.util.AudioBoostManager
import com.example.util.CallAudioBoostPreference

internal fun updateAudioBoost(activity: CallActivity) {
    // Either source reporting boost counts as active, so disabling runs even if only one side is
    // on.
    val boostActive = AudioBoostManager.isBoostActive() || CallManager.isAudioBoostEnabled.value
    val preferred = CallAudioBoostPreference.isEnabled(activity)
    when (activity.screenState) {
        CallScreenState.RINGING, CallScreenState.ACTIVE -> {
            if (preferred) AudioBoostManager.enableBoost(activity)
            else if (boostActive) AudioBoostManager.disableBoost(activity)
        }
        CallScreenState.DISCONNECTED -> if (boostActive) AudioBoostManager.disableBoost(activity)
    }
}
