/*
 * The local enrichment job: a saved caller row that has no usable name takes the name this phone
 * already knows for the number (here from the name cache), and a number this phone knows nothing
 * of gives no row at all.
 */
package com.example.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.testutil.FreshInstall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactEnricherTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun namelessSavedRowTakesTheKnownNameAndAnUnknownNumberGivesNothing() = runBlocking {
        val phone = "+919876543210"
        WhoCallerDatabase.getDatabase(context).callerDao().insertCallerRaw(CallerEntity(phone = phone, name = ""))
        ContactEnricher.rememberCallerNameForNumber(phone, "Asha Verma")
        val scope = CoroutineScope(Dispatchers.IO)

        assertEquals("Asha Verma", ContactEnricher.enrich(phone, context, scope)?.name)
        assertNull(ContactEnricher.enrich("+918000000001", context, scope))
    }
}
