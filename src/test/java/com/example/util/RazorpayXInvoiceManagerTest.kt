/*
 * The business's own client invoices: numbers stay unique after a delete.
 */
package com.example.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RazorpayXInvoiceManagerTest {
    private val app get() = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun clear() = RazorpayXInvoiceManager.clearAllInvoices(app)

    private fun create(client: String) = RazorpayXInvoiceManager.createAndSaveInvoice(
        app, client, "+919000000001", "", "", "", "",
        listOf(RazorpayXInvoiceManager.InvoiceItem("Services", 1, 100.0)),
    )

    @Test
    fun aNewInvoiceAfterADeleteTakesAFreshNumber() {
        create("A")
        val second = create("B")
        create("C")
        RazorpayXInvoiceManager.deleteInvoice(app, second.id)
        create("D")
        val numbers = RazorpayXInvoiceManager.invoices.value.map { it.invoiceNumber }
        assertEquals(numbers.size, numbers.toSet().size)
    }
}
