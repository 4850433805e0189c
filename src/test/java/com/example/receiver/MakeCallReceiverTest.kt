/*
 * "Call Back" on a missed call and "Call Now" on a call alarm go through MakeCallReceiver: the
 * number in the button's tel: data is dialled through Telecom and the call screen opens for it.
 */
package com.example.receiver

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import com.example.CallActivity
import com.example.CallManager
import com.example.testutil.FreshInstall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MakeCallReceiverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @After
    fun tearDown() = CallManager.clear()

    @Test
    fun theCallBackButtonDialsTheNumberAndOpensTheCallScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)

        MakeCallReceiver().onReceive(app, Intent().setData(Uri.parse("tel:" + Uri.encode("+1 555-555-0105"))))

        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        assertEquals("+15555550105", telecom.onlyOutgoingCall.address.schemeSpecificPart)
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, screen.component?.className)
        assertEquals("+15555550105", screen.getStringExtra("caller_phone"))
        assertEquals("OUTGOING", screen.getStringExtra("call_type"))
    }
}
