/*
 * A two-SIM phone for tests: two active subscriptions in slots 0 and 1, and each SIM's call
 * account registered with Telecom under its subscription id, as on many phones ("1" and "2").
 */
package com.example.testutil

import android.content.ComponentName
import android.content.Context
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager

object TwoSims {
    /** Gives [context]'s phone two SIMs and returns its TelecomManager, which records the calls placed. */
    fun install(context: Context): TelecomManager {
        val sims = listOf(0, 1).map {
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(it + 1).setSimSlotIndex(it).buildSubscriptionInfo()
        }
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(sims)
        val telecom = context.getSystemService(TelecomManager::class.java)!!
        listOf("1", "2").forEach { id ->
            val handle = PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), id)
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, id).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build())
        }
        return telecom
    }
}
