/*
 * The permanent call bar: an ongoing notification whose tap opens the Calls tab and whose actions
 * open the keypad, contacts and search tabs of MainActivity.
 */
package com.example.util

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.testutil.FreshInstall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun callBarOpensItsTabs() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        manager.cancelAll()
        NotificationHelper.showFixedCallBarNotification(app)

        fun bar(): Notification? = shadowOf(manager).getNotification(9999)
        val deadline = System.currentTimeMillis() + 10_000
        while (bar() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertNotNull(bar())
        val bar = bar()!!
        assertTrue(bar.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val tap = shadowOf(bar.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("CALLS", tap.getStringExtra("open_tab"))
        assertEquals(listOf("Keypad", "Contacts", "Search"), bar.actions.map { it.title.toString() })
        assertEquals(
            listOf("DIALER", "CONTACTS", "SEARCH"),
            bar.actions.map { shadowOf(it.actionIntent).savedIntent.getStringExtra("open_tab") }
        )
    }
}
