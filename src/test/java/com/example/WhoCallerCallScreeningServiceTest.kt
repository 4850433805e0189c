package com.example

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.Call
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhoCallerCallScreeningServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aHelplineIsLetThroughAtOnce() {
        val service = Robolectric.buildService(WhoCallerCallScreeningService::class.java).create().get()
        val details = Call.Details(
            Call.STATE_RINGING, "helpline", Uri.fromParts("tel", "112", null), TelecomManager.PRESENTATION_ALLOWED,
            null, 0, null, 0, 0, null, 0L, null, 0, null, Bundle(), Bundle(), 0L, null, Call.Details.DIRECTION_INCOMING, 0, null,
        )

        service.onScreenCall(details)

        val response = shadowOf(service).lastRespondToCallInput.get().callResponse
        assertFalse(response.disallowCall)
        assertFalse(response.rejectCall)
    }

    @Test
    fun onlyANumberWithAForeignCountryCodeIsInternational() {
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setSimCountryIso("in")
        val cases = mapOf(
            "+447700900123" to true,
            "0044 7700 900123" to true,
            "+91 98765 43210" to false,
            "09876543210" to false,
            "" to false,
        )
        cases.forEach { (number, international) ->
            assertEquals(number, international, WhoCallerInCallService.isTrulyInternational(context, number))
        }
    }
}
