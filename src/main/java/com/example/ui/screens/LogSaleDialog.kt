/*
 * The staff dashboard's quick "log a sale" form: who bought, their number, what was sold, how
 * many and for how much, with a note. The staff member's commission for the entry (the amount at
 * their commission rate, a percent) is shown as it is typed. The dialog only collects the values;
 * the caller stores the sale.
 */
package com.example.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/**
 * [onLogSale] gets (customerName, customerPhone, item, units, amount, notes); it is only offered
 * once a customer number and at least one unit are given.
 */
@Composable
fun LogSaleDialog(
    designation: String,
    displayNumber: String,
    ratePerAdmit: Double,
    onLogSale: (String, String, String, Int, Double, String) -> Unit,
    onDismiss: () -> Unit,
) {
    var customerName by rememberSaveable { mutableStateOf("") }
    var customerPhone by rememberSaveable { mutableStateOf("") }
    var item by rememberSaveable { mutableStateOf("") }
    var units by rememberSaveable { mutableStateOf("1") }
    var amount by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    val unitCount = units.trim().toIntOrNull() ?: 0
    val saleAmount = amount.trim().toDoubleOrNull() ?: 0.0
    BusinessStageDialog(
        title = "Log a sale",
        subtitle = listOf(designation, displayNumber).filter { it.isNotBlank() }.joinToString(" · "),
        confirmLabel = "Log sale",
        confirmEnabled = customerPhone.isNotBlank() && unitCount > 0,
        onDismiss = onDismiss,
        onConfirm = {
            onLogSale(customerName.trim(), customerPhone.trim(), item.trim(), unitCount, saleAmount, notes.trim())
        },
    ) {
        BusinessFormField("Customer name", customerName, { customerName = it })
        BusinessFormField("Customer number", customerPhone, { customerPhone = it }, number = true)
        BusinessFormField("Item or service", item, { item = it })
        BusinessFormField("Units", units, { units = it }, number = true)
        BusinessFormField("Amount (₹)", amount, { amount = it }, number = true)
        BusinessFormField("Notes", notes, { notes = it }, singleLine = false)
        if (ratePerAdmit > 0.0 && saleAmount > 0.0) {
            Text("Commission: ₹${(saleAmount * ratePerAdmit / 100.0).toLong()}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
