/*
 * Carries out the buttons of the call notifications: answer, decline, hang up, speaker, mute, hold
 * and unhold. The notifications address this receiver by class and package, so only this app's
 * own pending intents reach it, and each action goes straight to CallManager, which acts on the
 * Telecom call and refreshes the notification.
 */
package com.example.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.CallManager
import com.example.util.SafeLog

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_ANSWER_CALL -> CallManager.answerCall(context)
            // Declining and hanging up both go through hangUpCall, which rejects a ringing or
            // waiting call and disconnects a talking one.
            ACTION_DECLINE_CALL, ACTION_HANG_UP -> CallManager.hangUpCall(context)
            ACTION_TOGGLE_SPEAKER -> CallManager.toggleSpeaker()
            ACTION_TOGGLE_MUTE -> CallManager.toggleMute()
            ACTION_HOLD_CALL -> CallManager.holdCall()
            ACTION_UNHOLD_CALL -> CallManager.unholdCall()
            else -> SafeLog.w(TAG, "Ignored an unknown call action")
        }
    }

    companion object {
        private const val TAG = "CallActionReceiver"
        const val ACTION_ANSWER_CALL = "com.example.ACTION_ANSWER_CALL"
        const val ACTION_DECLINE_CALL = "com.example.ACTION_DECLINE_CALL"
        const val ACTION_HANG_UP = "com.example.ACTION_HANG_UP"
        const val ACTION_TOGGLE_SPEAKER = "com.example.ACTION_TOGGLE_SPEAKER"
        const val ACTION_TOGGLE_MUTE = "com.example.ACTION_TOGGLE_MUTE"
        const val ACTION_HOLD_CALL = "com.example.ACTION_HOLD_CALL"
        const val ACTION_UNHOLD_CALL = "com.example.ACTION_UNHOLD_CALL"
    }
}
