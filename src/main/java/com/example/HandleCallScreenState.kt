/*
 * Only ACTIVE and DISCONNECTED do anything. ACTIVE syncs the shared connected flag from telecom.
 * DISCONNECTED picks the phone and name to show, reads the duration before teardown, clears the
 * shared caller state and notification, and relaunches the activity when it is in
 * picture-in-picture.
 */
package com.example

import android.telecom.Call
import androidx.compose.runtime.MutableState

/**
 * Reacts to the call-screen state: marks the call connected when ACTIVE and telecom reports an
 * active call, and on DISCONNECTED ends the caller identity, resets the call UI and, in
 * picture-in-picture, brings the activity back with the post-call details.
 */
fun handleCallScreenState(
  activity: CallActivity,
  cleanPhone: String,
  postCallPanelOpen: MutableState<Boolean>,
) {
  when (activity.screenState) {
    CallScreenState.ACTIVE -> {
      // Either the tracked active call or any listed call in STATE_ACTIVE counts as connected.
      val connectedInTelecom =
        CallManager.activeCall?.state == Call.STATE_ACTIVE ||
            CallManager.callsList.value.any { it.state == Call.STATE_ACTIVE }
      // Only a call not yet marked connected is marked, so repeated ACTIVE checks do not mark it
      // twice.
      if (!CallManager.isCallConnected.value && connectedInTelecom) {
        CallManager.markCallConnected()
      }
    }
    CallScreenState.DISCONNECTED -> {
      // A blank or "Unknown" cleanPhone falls back to the activity's current phone; for example,
      // "Unknown" yields activity.currentPhone.
      val phoneToLog =
          if (cleanPhone.isNotBlank() && cleanPhone != "Unknown") cleanPhone else activity.currentPhone
      var nameToLog = vettedNameFor(activity.currentName, phoneToLog)
      // Only keep a real, identified caller name for the post-call screen
      if (!activity.isCallerNameFor(phoneToLog) || nameToLog.isBlank() ||
          nameToLog.equals("Private Number", ignoreCase = true) ||
          nameToLog.equals("Unknown", ignoreCase = true)) {
        nameToLog = ""
      }
      // Read before the teardown calls below, so the intent carries the value captured at this
      // point.
      val durationSeconds = CallManager.callDurationSeconds.value
      activity.endCallIdentity()

      postCallPanelOpen.value = false
      CallManager.clearActiveCaller()
      com.example.util.CallNotificationManager
          .cancelCallNotification(activity.applicationContext)
      activity.setPipMode(false)
      // Checked after setPipMode(false); the intent flags bring the existing instance forward
      // rather than stacking a new one.
      if (activity.isInPictureInPictureMode) {
        try {
          val intent =
              android.content.Intent(activity, CallActivity::class.java).apply {
                flags =
                    android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                putExtra("call_type", "DISCONNECTED")
                putExtra("caller_phone", phoneToLog)
                putExtra("caller_name", nameToLog)
                putExtra("call_duration", durationSeconds)
              }
          activity.startActivity(intent)
        } catch (e: Exception) {
          com.example.util.SafeLog.w("CallActivity", "Something in this part did not work", e)
        }
      }
    }
    else -> {}
  }
}
