/*
 * Where a saved message can go: the share sheet always, WhatsApp Business once it is installed,
 * and a picture message warns that SMS leaves the picture behind.
 */
package com.example.util

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TemplateShareHelperTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun targetsFollowWhatIsInstalled() {
        assertEquals(listOf(TemplateShareHelper.TARGET_SHARE_SHEET), TemplateShareHelper.availableTargets(app).map { it.id })

        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = WhatsAppLocationShare.PACKAGE_WHATSAPP_BUSINESS
            applicationInfo = ApplicationInfo().apply { packageName = WhatsAppLocationShare.PACKAGE_WHATSAPP_BUSINESS }
        })
        val targets = TemplateShareHelper.availableTargets(app)
        assertEquals(listOf(TemplateShareHelper.TARGET_WHATSAPP_BUSINESS, TemplateShareHelper.TARGET_SHARE_SHEET), targets.map { it.id })
        assertEquals(WhatsAppLocationShare.PACKAGE_WHATSAPP_BUSINESS, targets.first().packageName)

        val sms = TemplateShareHelper.ShareTarget(TemplateShareHelper.TARGET_SMS, "SMS", "com.android.mms")
        assertNotNull(TemplateShareHelper.hintFor(sms, imageInMessage = true))
        assertNull(TemplateShareHelper.hintFor(sms, imageInMessage = false))
    }
}
