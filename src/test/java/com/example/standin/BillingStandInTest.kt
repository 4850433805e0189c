/*
 * Metered use against the billing stand-in through FeatureUsageTracker and ComputeBillingManager:
 * on the unpaid account a charged action is refused for money and the paid features lock; once
 * a test marks the account paid, the same usage is charged from the wallet and the lock lifts.
 */
package com.example.standin

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.util.ComputeBillingManager
import com.example.util.FeatureUsageTracker
import com.example.util.LicenseSecurityManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingStandInTest {
    @get:Rule val stand = StandInBackendRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val feature = FeatureUsageTracker.TAG_VENOM_VOICE_AI

    @Test
    fun meteredUseIsRefusedUntilTheAccountIsPaid() = runBlocking {
        ComputeBillingManager.syncWithCloud(context, force = true).join()
        assertTrue(ComputeBillingManager.isPremiumFeatureAllowed(context))

        FeatureUsageTracker.chargeAction(context, feature)
        assertFalse(FeatureUsageTracker.flushPendingUsage(context))
        assertTrue(ComputeBillingManager.lastBatchOutcome.value!!.isInsufficientBalance)
        assertFalse(FeatureUsageTracker.isServiceEntitled(context, feature))

        stand.backend.setPaid(LicenseSecurityManager.getHardwareDeviceId(context), 100.0)
        assertTrue(FeatureUsageTracker.flushPendingUsage(context))
        assertTrue(ComputeBillingManager.isPremiumFeatureAllowed(context))
        ComputeBillingManager.syncWithCloud(context, force = true).join()
        assertEquals(99.0, ComputeBillingManager.walletState.value.balanceInr, 0.001)
    }
}
