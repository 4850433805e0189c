/*
 * Google Pay: a payee given as a UPI address opens the pay screen with that address as the payee.
 */
package com.example.util

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GPayLauncherTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aUpiAddressMadeOfAMobileNumberOpensThePayScreen() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = GPayLauncher.GOOGLE_PAY_PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = GPayLauncher.GOOGLE_PAY_PACKAGE }
        })

        val result = GPayLauncher.launchDetailed(app, "9876543210@ybl", "Ravi Menon")

        assertEquals(GPayPayScreenState.PAY_SCREEN, result.payScreenState)
        assertEquals("9876543210@ybl", Uri.parse(shadowOf(app).nextStartedActivity.dataString).getQueryParameter("pa"))
    }
}
