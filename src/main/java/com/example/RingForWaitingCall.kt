/*
 * Runs four early-return checks in order and rings for the waiting call only when every one
 * passes.
 */
package com.example

import android.telecom.Call
import androidx.compose.runtime.State

/**
 * Starts ringing for the waiting call while the screen is not disconnected
 * and the waiting call is still ringing.
 */
fun ringForWaitingCall(activity: CallActivity, hasCallWaiting: State<Boolean>) {
  if (!hasCallWaiting.value) return
  if (activity.screenState == CallScreenState.DISCONNECTED) return
  // A null effective waiting call ends the checks before its state is read.
  val waiting = CallManager.getEffectiveWaitingCall() ?: return
  if (waiting.state != Call.STATE_RINGING) return
  activity.startRingForAnotherCall(CallManager.waitingCallerPhone.value)
}
