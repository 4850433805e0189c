/*
 * The business's own client invoices: numbers stay unique after a delete, and the month's
 * collection counts only invoices paid this month.
 */
package com.example.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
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

    @Test
    fun anInvoicePaidLastMonthIsNotCollectedThisMonth() {
        val paidAt = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000
        val saved = JSONObject().put("invoiceNumber", "INV-000000-001").put("status", "PAID")
            .put("grandTotalAmount", 300.0).put("paidAt", paidAt)
        app.getSharedPreferences("whocaller_razorpayx_invoices", Context.MODE_PRIVATE).edit()
            .putString("invoices_list_json", JSONArray().put(saved).toString()).commit()
        RazorpayXInvoiceManager.init(app)
        assertEquals(0.0, RazorpayXInvoiceManager.getReceivablesSummary().collectedThisMonth, 0.001)
    }
}
