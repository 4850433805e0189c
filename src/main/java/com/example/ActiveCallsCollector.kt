/*
 * Reacts to each combined call-state snapshot by registering the activity's callback on live calls
 * and moving the call screen between ringing, active and disconnected states. Disconnected and
 * disconnecting calls are dropped first. Then the screen is decided by the tracked foreground
 * call, by a replacement picked from the remaining calls, or by a full teardown.
 */
package com.example

import android.telecom.Call
import com.example.util.CallNotificationManager
import com.example.util.SafeLog
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveCallsCollector(private val activity: CallActivity) :
  FlowCollector<Pair<Boolean, List<Call>>> {
  override suspend fun emit(pair: Pair<Boolean, List<Call>>) {
    val (active, calls) = pair
    // Only calls that are still live count from here on, so ended calls never drive the screen.
    val allCalls = calls.filter { it.state != Call.STATE_DISCONNECTED && it.state != Call.STATE_DISCONNECTING }
    // A stored call is kept even if it has ended; the next branch then replaces it with a live
    // call.
    val activeForeground = CallManager.activeCall ?: allCalls.firstOrNull()

    allCalls.forEach { c ->
      try {
        c.registerCallback(activity.callCallback)
      } catch (e: Exception) {
        SafeLog.w("CallActivity", "Something in this part did not work", e)
      }
    }

    if (activeForeground != null && activeForeground.state != Call.STATE_DISCONNECTED && activeForeground.state != Call.STATE_DISCONNECTING) {
      try {
        activeForeground.registerCallback(activity.callCallback)
      } catch (e: Exception) {
        SafeLog.w("CallActivity", "Something in this part did not work", e)
      }

      // Any other foreground state, such as dialing, leaves the screen and ringtone unchanged; a
      // call that waits for its account asks which SIM to use (the callback sees only later states).
      if (activeForeground.state == Call.STATE_SELECT_PHONE_ACCOUNT) activity.simChoiceCall = activeForeground
      if (activeForeground.state == Call.STATE_ACTIVE || activeForeground.state == Call.STATE_HOLDING) {
        activity.stopRingtone()
        activity.screenState = CallScreenState.ACTIVE
      }
    } else if (allCalls.isNotEmpty()) {
      // The order is holding, then ringing, then any. With one ringing and one held call, the held
      // call becomes foreground and is resumed.
      val replacement = allCalls.firstOrNull { it.state == Call.STATE_HOLDING }
          ?: allCalls.firstOrNull { it.state == Call.STATE_RINGING }
          ?: allCalls.first()
      CallManager.activeCall = replacement

      if (replacement.state == Call.STATE_HOLDING) {
        try {
          replacement.unhold()
        } catch (e: Exception) {
          SafeLog.w("CallActivity", "Something in this part did not work", e)
        }
        activity.stopRingtone()
        activity.screenState = CallScreenState.ACTIVE
      } else if (replacement.state == Call.STATE_RINGING) {
        activity.callEndReason = null
        activity.callType = "INCOMING"
        activity.screenState = CallScreenState.RINGING
        activity.startRingtone()
      } else {
        activity.stopRingtone()
        activity.screenState = CallScreenState.ACTIVE
      }
    } else if (!active && allCalls.isEmpty()) {
      // This guard makes teardown run only once, even when more empty snapshots arrive.
      if (activity.screenState != CallScreenState.DISCONNECTED) {
        activity.stopRingtone()
        activity.screenState = CallScreenState.DISCONNECTED
        activity.endCallIdentity()
        CallManager.clearActiveCaller()
        CallNotificationManager.cancelCallNotification(activity.applicationContext)
        if (activity.callType == "OUTGOING" || activity.callType == "TEST_OUTGOING") {
          // Announce only for outgoing calls, not incoming ones.
          activity.announceCompletedOutgoingCall()
        }
      }
    }
  }
}
