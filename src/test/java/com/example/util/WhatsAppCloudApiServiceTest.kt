/*
 * Opening a WhatsApp chat: the number is reduced to its digits in the api.whatsapp.com link, the
 * chat opens in the browser while WhatsApp is absent and in WhatsApp once it is installed, and a
 * number with no digits opens nothing.
 */
package com.example.util

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhatsAppCloudApiServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun chatOpensInTheBrowserThenInWhatsAppOnceInstalled() {
        assertTrue(WhatsAppCloudApiService.launchWhatsAppDirect(app, "+91 98765-43210"))
        val browser = shadowOf(app).nextStartedActivity
        assertEquals("https://api.whatsapp.com/send?phone=919876543210", browser.dataString)
        assertNull(browser.`package`)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = WhatsAppLocationShare.PACKAGE_WHATSAPP
            applicationInfo = ApplicationInfo().apply { packageName = WhatsAppLocationShare.PACKAGE_WHATSAPP }
        })
        assertTrue(WhatsAppCloudApiService.launchWhatsAppDirect(app, "+91 98765-43210"))
        assertEquals(WhatsAppLocationShare.PACKAGE_WHATSAPP, shadowOf(app).nextStartedActivity.`package`)

        assertFalse(WhatsAppCloudApiService.launchWhatsAppDirect(app, "call me"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
