/*
 * Invoices and receivables over RazorpayXInvoiceManager: a current client's "Invoice" button makes
 * a GST invoice for the amount still due and sends the client its number, total and payment link
 * on WhatsApp; the admin portal's receivables list shows the totals and each invoice, to e-mail
 * or mark paid (the receivables blocks of ComposableSingletonsMasterAdminPortalScreenKt).
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.RazorpayXInvoiceManager

/** Whole rupees, as the invoice e-mail shows them. */
private fun rupees(amount: Double): String = "₹${amount.toInt()}"

/** Makes the client's invoice for [due] and hands it to the client on WhatsApp. */
internal fun generateClientInvoice(context: Context, client: BusinessContactEntity, due: Double) {
    RazorpayXInvoiceManager.init(context)
    val business = UserPreferencesRepository(context).getOrganizationProfileSync()
    val invoice = RazorpayXInvoiceManager.createAndSaveInvoice(
        context,
        clientName = client.name.ifBlank { client.phone },
        clientPhone = client.phone,
        clientEmail = client.email,
        businessEmail = business.ownerEmail,
        businessName = business.companyName,
        businessGstin = business.taxId,
        items = listOf(RazorpayXInvoiceManager.InvoiceItem(client.dealTitle.ifBlank { "Services" }, 1, due)),
    )
    launchDirectWhatsApp(context, client.phone,
        "Invoice ${invoice.invoiceNumber} for ${client.dealTitle.ifBlank { client.name }}: " +
            "${rupees(invoice.grandTotalAmount)} due. Pay here: ${invoice.razorpayPaymentLink}")
}

/** The admin portal's receivables: the totals, then each invoice with its e-mail and mark-paid actions. */
@Composable
fun AdminReceivablesSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    remember { RazorpayXInvoiceManager.init(context) }
    val invoices by RazorpayXInvoiceManager.invoices.collectAsState()
    val summary = remember(invoices) { RazorpayXInvoiceManager.getReceivablesSummary() }
    LazyColumn(modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item(content = ComposableSingletonsMasterAdminPortalScreenKt.receivablesSectionTitle)
        item {
            Text("Outstanding ${rupees(summary.totalOutstanding)} (${summary.overdueCount} overdue: " +
                "${rupees(summary.overdueAmount)}) · collected ${rupees(summary.collectedThisMonth)} · " +
                "${summary.paidCount} of ${summary.totalInvoicesCount} paid")
        }
        if (invoices.isEmpty()) item(content = ComposableSingletonsMasterAdminPortalScreenKt.noInvoicesItem)
        items(invoices, key = { it.id }) { inv ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text("${inv.invoiceNumber} · ${inv.clientName}", fontWeight = FontWeight.Bold)
                    Text("${rupees(inv.grandTotalAmount)} · ${inv.status}", style = MaterialTheme.typography.bodySmall)
                    Row {
                        TextButton(onClick = sendInvoiceEmailAction(context, inv), content = ComposableSingletonsMasterAdminPortalScreenKt.emailInvoiceButtonContent)
                        if (inv.status != "PAID") {
                            Button(onClick = markInvoicePaidAction(context, inv), content = ComposableSingletonsMasterAdminPortalScreenKt.markPaidText)
                        }
                    }
                }
            }
        }
    }
}
