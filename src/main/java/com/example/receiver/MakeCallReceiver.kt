/*
 * Places a call from a notification button ("Call Back" on a missed call, "Call Now" on a call
 * alarm). The number comes from the tel: data of the intent, or from the phone_number extra when
 * there is no data, and is handed to CallManager.placeOutgoingCall.
 */
package com.example.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.CallManager
import com.example.util.SafeLog

class MakeCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val number = intent.data?.takeIf { it.scheme == "tel" }?.schemeSpecificPart
            ?: intent.getStringExtra("phone_number")
        val clean = number.orEmpty().replace(Regex("[^\\d+]"), "")
        if (clean.isBlank()) {
            SafeLog.w("MakeCallReceiver", "No number to call")
            return
        }
        CallManager.placeOutgoingCall(context, clean)
    }
}
