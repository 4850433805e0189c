/*
 * Telecom calls for tests. Robolectric has no phone, so a call is the platform's own Call object
 * built the way Telecom builds it, with a call adapter that records every request the app sends
 * to the phone (answerCall, disconnectCall, rejectCallWithReason, holdCall …) instead of carrying
 * it out; only a hold or an unhold moves the call's state, as Telecom reports it back.
 */
package com.example.testutil

import android.net.Uri
import android.os.Bundle
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.telecom.TelecomManager
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

object TestCalls {
    /** The names of the adapter methods the app called, in order, e.g. "answerCall". */
    val requests: MutableList<String> = mutableListOf()

    fun call(phone: String, state: Int, direction: Int = Call.Details.DIRECTION_INCOMING): Call {
        val id = "call-$phone-$state"
        lateinit var call: Call
        val recorder = Proxy.newProxyInstance(
            IInCallAdapter::class.java.classLoader,
            arrayOf(IInCallAdapter::class.java),
        ) { _, method, _ ->
            requests += method.name
            // Telecom answers a hold or an unhold by moving the call, and the app reads that state.
            when (method.name) {
                "holdCall" -> shadowOf(call).setState(Call.STATE_HOLDING)
                "unholdCall" -> shadowOf(call).setState(Call.STATE_ACTIVE)
            }
            null
        } as IInCallAdapter
        val constructor = Call::class.java.getDeclaredConstructor(
            Phone::class.java, String::class.java, InCallAdapter::class.java,
            Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
        ).apply { isAccessible = true }
        call = constructor.newInstance(null, id, InCallAdapter(recorder), state, "com.example", 35)
        shadowOf(call).setDetails(
            Call.Details(
                state, id, Uri.fromParts("tel", phone, null), TelecomManager.PRESENTATION_ALLOWED,
                null, 0, null, 0, 0, null, 0L, null, 0, null, Bundle(), Bundle(),
                System.currentTimeMillis(), null, direction, 0, null,
            )
        )
        return call
    }
}
