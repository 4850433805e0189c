/*
 * Enquiries saved one after another each get their own enquiry number.
 */
package com.example.ui.screens

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.testutil.FreshInstall
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EnquiryNumberTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun freshDatabase() {
        FreshInstall.reset()
        FreshInstall.closeDatabase()
    }

    @After
    fun closeDatabase() = FreshInstall.closeDatabase()

    @Test
    fun eachSavedEnquiryGetsItsOwnNumber() = runBlocking {
        repeat(500) {
            saveEnquiry(this, context, "+91900000${1000 + it}", "Client $it", "Acme", "Tiles", "Floor tiles", 500.0)
        }
        val numbers = WhoCallerDatabase.getDatabase(context).enquiryDao().getAllEnquiriesList().map { it.enquiryNumber }
        assertEquals(500, numbers.size)
        assertEquals(500, numbers.toSet().size)
    }
}
