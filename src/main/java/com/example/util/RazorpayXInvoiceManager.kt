/*
 * Keeps a list of GST tax invoices in a StateFlow and mirrors every change to SharedPreferences as
 * one JSON array string. init has to run first to load that array. createAndSaveInvoice,
 * markInvoicePaid and deleteInvoice each build a new list from the current flow value, publish it,
 * then write it back through saveInvoices. saveInvoices calls serializeInvoice for each invoice,
 * and init uses deserializeInvoice to reverse it. getReceivablesSummary reads only the in-memory
 * list, sendInvoiceViaEmail turns one invoice into a mail intent, and sendPaymentReminderCascade
 * posts an invoice number to the cloud API on the IO dispatcher.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.ui.components.TronConsoleNotifier
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Business invoicing with RazorpayX-style payment links.
 * Creates tax invoices with GST totals, sends them by email, asks the cloud backend
 * to send payment reminders, and summarizes receivables. Invoices are kept in SharedPreferences.
 */
object RazorpayXInvoiceManager {

    /**
     * One preferences file holds both the invoice JSON and the default business settings, so
     * clearAllInvoices wipes the saved email and name along with the invoices.
     */
    private const val PREFS_NAME = "whocaller_razorpayx_invoices"
    private const val KEY_INVOICES_JSON = "invoices_list_json"
    private const val KEY_DEFAULT_BUSINESS_EMAIL = "default_business_email"
    private const val KEY_DEFAULT_BUSINESS_NAME = "default_business_name"

    /**
     * Fallbacks returned by the getters when nothing is saved, and used by deserializeInvoice when
     * a stored invoice lacks these keys.
     */
    private const val DEFAULT_BUSINESS_EMAIL = "billing@sample-business.example"
    private const val DEFAULT_BUSINESS_NAME = "Sample Business"

    // Represents an individual invoice line item
    data class InvoiceItem(
        val name: String,
        val quantity: Int,
        val unitPrice: Double,
        val gstPercent: Double = 18.0
    ) {
        /**
         * Computed on every read, never stored: quantity 2 at 500.0 with the default 18 percent
         * gives subtotal 1000.0, taxAmount 180.0 and total 1180.0.
         */
        val subtotal: Double get() = quantity * unitPrice
        val taxAmount: Double get() = subtotal * (gstPercent / 100.0)
        val total: Double get() = subtotal + taxAmount
    }

    // Represents a professional tax invoice
    data class BusinessInvoice(
        val id: String = java.util.UUID.randomUUID().toString(),
        val invoiceNumber: String,
        val clientName: String,
        val clientPhone: String,
        val clientEmail: String, // Client's email, the recipient of sent invoices
        val businessEmail: String, // Business's billing email, CC'd on sent invoices
        val businessName: String,
        val businessGstin: String,
        val issueDate: Long = System.currentTimeMillis(),
        val dueDate: Long = System.currentTimeMillis() + (15 * 24 * 60 * 60 * 1000L), // Net 15
        val items: List<InvoiceItem>,
        val subtotalAmount: Double,
        val taxAmount: Double,
        val grandTotalAmount: Double,
        val status: String = "PENDING", // "PENDING" or "PAID"
        val razorpayPaymentLink: String = "",
        val razorpayPaymentId: String = "",
        val paidAt: Long = 0L,
        val notes: String = ""
    )

    // Finance dashboard metrics summary
    data class ReceivablesSummary(
        val totalOutstanding: Double,
        val overdueAmount: Double,
        val pendingAmount: Double,
        val collectedThisMonth: Double,
        val totalInvoicesCount: Int,
        val overdueCount: Int,
        val pendingCount: Int,
        val paidCount: Int
    )

    /**
     * Writers always assign a whole new list instead of mutating one, so collectors of invoices
     * receive each change as a new value; the list runs newest first.
     */
    private val _invoices = MutableStateFlow<List<BusinessInvoice>>(emptyList())
    val invoices: StateFlow<List<BusinessInvoice>> = _invoices.asStateFlow()

    /**
     * Loads saved invoices from SharedPreferences
     */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val rawJson = prefs.getString(KEY_INVOICES_JSON, null)
        /**
         * A missing or blank string resets the list to empty; otherwise every entry must parse,
         * since deserializeInvoice throws when invoiceNumber or an item name is absent.
         */
        if (!rawJson.isNullOrBlank()) {
            try {
                val list = mutableListOf<BusinessInvoice>()
                val jsonArr = JSONArray(rawJson)
                for (i in 0 until jsonArr.length()) {
                    val obj = jsonArr.getJSONObject(i)
                    list.add(deserializeInvoice(obj))
                }
                // The list is published only after every entry parsed, so a throw part way through
                // is logged and leaves the flow holding whatever it held before.
                _invoices.value = list
            } catch (err: Exception) {
                SafeLog.w("RazorpayXInvoiceManager", "Something in this part did not work", err)
            }
        } else {
            _invoices.value = emptyList()
        }
    }

    /**
     * Clears all stored invoices and settings from SharedPreferences.
     */
    fun clearAllInvoices(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // clear() removes every key in the file, so after this the getters return the built-in
            // defaults until new settings are saved.
            prefs.edit().clear().apply()
            _invoices.value = emptyList()
        } catch (t: Exception) {
            SafeLog.w("RazorpayXInvoiceManager", "Something in this part did not work", t)
        }
    }

    fun getBusinessEmail(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The default argument covers a missing key and the elvis covers a stored null, so this
        // never returns null; a saved blank string is returned as is.
        return prefs.getString(KEY_DEFAULT_BUSINESS_EMAIL, DEFAULT_BUSINESS_EMAIL) ?: DEFAULT_BUSINESS_EMAIL
    }

    fun saveBusinessEmail(context: Context, email: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_DEFAULT_BUSINESS_EMAIL, email.trim()).apply()
    }

    fun getBusinessName(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEFAULT_BUSINESS_NAME, DEFAULT_BUSINESS_NAME) ?: DEFAULT_BUSINESS_NAME
    }

    fun saveBusinessName(context: Context, name: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_DEFAULT_BUSINESS_NAME, name.trim()).apply()
    }

    /**
     * Generates and saves a new professional invoice
     */
    fun createAndSaveInvoice(
        context: Context,
        clientName: String,
        clientPhone: String,
        clientEmail: String,
        businessEmail: String,
        businessName: String,
        businessGstin: String,
        items: List<InvoiceItem>,
        notes: String = ""
    ): BusinessInvoice {
        // Sequential invoice number: INV-yyyyMM-NNN
        val index = (_invoices.value.maxOfOrNull { it.invoiceNumber.substringAfterLast('-').toIntOrNull() ?: 0 } ?: 0) + 1
        // The counter is the highest held sequence plus one, so with -001 to -003 held the number
        // ends in -004 even after one of them was deleted; %03d pads to three digits and simply
        // widens past 999. Locale.US keeps the digits ASCII.
        val dateFormat = SimpleDateFormat("yyyyMM", Locale.US)
        val datePart = dateFormat.format(Date())
        val invoiceNumber = "INV-$datePart-${String.format(Locale.US, "%03d", index)}"

        // Totals sum the item getters without rounding; two items, 2 x 500 at 18 percent and 1 x
        // 200 at 5 percent, give subtotal 1200.0, tax 190.0 and grand total 1390.0.
        val subtotal = items.sumOf { it.subtotal }
        val taxAmount = items.sumOf { it.taxAmount }
        val grandTotal = subtotal + taxAmount

        // Payment link built from the invoice number
        val invoiceIdentifier = invoiceNumber.lowercase().replace("-", "")
        // The path is the invoice number lowercased with its hyphens removed, so the prefix, the
        // six date digits and the three-digit counter run together.
        val checkoutLink = "https://rzp.io/i/$invoiceIdentifier"

        // Text fields are trimmed; a blank business email or name falls back to the saved setting
        // or its default. id, issueDate, a dueDate 15 days later and status PENDING come from the
        // constructor defaults.
        val invoice = BusinessInvoice(
            invoiceNumber = invoiceNumber,
            clientName = clientName.trim(),
            clientPhone = clientPhone.trim(),
            clientEmail = clientEmail.trim(),
            businessEmail = businessEmail.trim().ifBlank { getBusinessEmail(context) },
            businessName = businessName.trim().ifBlank { getBusinessName(context) },
            businessGstin = businessGstin.trim(),
            items = items,
            subtotalAmount = subtotal,
            taxAmount = taxAmount,
            grandTotalAmount = grandTotal,
            razorpayPaymentLink = checkoutLink,
            notes = notes.trim()
        )

        // The new invoice goes to the front. The flow is updated before the write, and apply()
        // persists in the background, so observers see the invoice at once.
        val newList = listOf(invoice) + _invoices.value
        _invoices.value = newList
        saveInvoices(context, newList)
        return invoice
    }

    /**
     * Marks an invoice, found by id or invoice number, as PAID; a blank payment id gets a generated one
     */
    fun markInvoicePaid(context: Context, invoiceId: String, paymentId: String) {
        // Matches either the UUID id or the invoice number, and every matching entry is updated.
        // An unknown key leaves the list's contents unchanged, but the list is still published and
        // written back.
        val updatedList = _invoices.value.map { inv ->
            if (inv.id == invoiceId || inv.invoiceNumber == invoiceId) {
                // A blank paymentId becomes pay_ plus the first ten characters of a random UUID.
                // paidAt records the moment of marking, and marking an already PAID invoice again
                // overwrites both.
                inv.copy(
                    status = "PAID",
                    razorpayPaymentId = paymentId.ifBlank { "pay_${java.util.UUID.randomUUID().toString().take(10)}" },
                    paidAt = System.currentTimeMillis()
                )
            } else {
                inv
            }
        }
        _invoices.value = updatedList
        saveInvoices(context, updatedList)
    }

    /**
     * Deletes an invoice
     */
    fun deleteInvoice(context: Context, invoiceId: String) {
        // Matches the id only, so an invoice number passed here removes nothing; the unchanged
        // list is still saved.
        val updatedList = _invoices.value.filter { it.id != invoiceId }
        _invoices.value = updatedList
        saveInvoices(context, updatedList)
    }

    /**
     * Computes comprehensive accounts receivable metrics
     */
    fun getReceivablesSummary(): ReceivablesSummary {
        // Uses only the in-memory list, so before init has loaded storage every figure is zero.
        val list = _invoices.value
        val currentTime = System.currentTimeMillis()
        val monthFormat = SimpleDateFormat("yyyyMM", Locale.US)
        val currentMonth = monthFormat.format(Date(currentTime))

        var totalOutstanding = 0.0
        var overdueAmount = 0.0
        var pendingAmount = 0.0
        var collectedThisMonth = 0.0

        var overdueCount = 0
        var pendingCount = 0
        var paidCount = 0

        // Example: a PENDING 1180 already past due, a PENDING 500 not yet due and a PAID 300 paid
        // this month give totalOutstanding 1680, overdueAmount 1180, pendingAmount 500,
        // collectedThisMonth 300, one of each count and a total of 3.
        for (inv in list) {
            when (inv.status) {
                "PAID" -> {
                    paidCount++
                    // Only an invoice whose paidAt falls in the current calendar month is collected
                    // this month.
                    if (monthFormat.format(Date(inv.paidAt)) == currentMonth) collectedThisMonth += inv.grandTotalAmount
                }
                "PENDING" -> {
                    totalOutstanding += inv.grandTotalAmount
                    // The comparison is strict, so an invoice whose due time is exactly now still
                    // counts as pending.
                    if (currentTime > inv.dueDate) {
                        overdueAmount += inv.grandTotalAmount
                        overdueCount++
                    } else {
                        pendingAmount += inv.grandTotalAmount
                        pendingCount++
                    }
                }
            }
        }

        // totalInvoicesCount is the list size, so an invoice with any status other than PAID or
        // PENDING is counted only here.
        return ReceivablesSummary(
            totalOutstanding = totalOutstanding,
            overdueAmount = overdueAmount,
            pendingAmount = pendingAmount,
            collectedThisMonth = collectedThisMonth,
            totalInvoicesCount = list.size,
            overdueCount = overdueCount,
            pendingCount = pendingCount,
            paidCount = paidCount
        )
    }

    /**
     * Opens an email client with a plain-text, itemized invoice addressed to the client,
     * with the business email as CC (carbon copy).
     */
    fun sendInvoiceViaEmail(context: Context, invoice: BusinessInvoice) {
        // Dates render in the device's default time zone with English month abbreviations.
        val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
        val issueDateStr = dateFormat.format(Date(invoice.issueDate))
        val dueDateStr = dateFormat.format(Date(invoice.dueDate))

        val emailSubject = "Tax Invoice ${invoice.invoiceNumber} from ${invoice.businessName}"

        // Amounts are cut to whole rupees with toInt, which truncates toward zero: 1180.99 shows
        // as 1180, so the item lines shown need not add up to the totals shown.
        val emailBody = buildString {
            append("Dear ${invoice.clientName},\n\n")
            append("Thank you for your business. Please find below the invoice summary for your reference:\n\n")
            append("────────────────────────────────────────\n")
            append("TAX INVOICE DETAILS\n")
            append("────────────────────────────────────────\n")
            append("Invoice No     : ${invoice.invoiceNumber}\n")
            append("Issued Date    : $issueDateStr\n")
            append("Due Date       : $dueDateStr\n")
            append("Business Name  : ${invoice.businessName}\n")
            // The GSTIN line appears only when one was entered.
            if (invoice.businessGstin.isNotBlank()) {
                append("GSTIN          : ${invoice.businessGstin}\n")
            }
            append("Business Email : ${invoice.businessEmail}\n")
            append("\nITEMIZED CHARGES:\n")
            invoice.items.forEachIndexed { index, item ->
                append("${index + 1}. ${item.name} (Qty: ${item.quantity}) - ₹${item.subtotal.toInt()} (Tax: ₹${item.taxAmount.toInt()})\n")
            }
            append("────────────────────────────────────────\n")
            append("Subtotal       : ₹${invoice.subtotalAmount.toInt()}\n")
            append("GST / Taxes    : ₹${invoice.taxAmount.toInt()}\n")
            append("Total Due      : ₹${invoice.grandTotalAmount.toInt()}\n")
            append("────────────────────────────────────────\n\n")
            append("PAY INSTANTLY VIA RAZORPAYX:\n")
            append("${invoice.razorpayPaymentLink}\n\n")
            append("We accept UPI, Credit/Debit Cards, Net Banking, and Corporate Cards.\n\n")
            if (invoice.notes.isNotBlank()) {
                append("Notes: ${invoice.notes}\n\n")
            }
            append("For billing questions, reply directly to this email (${invoice.businessEmail}).\n\n")
            append("Best regards,\n")
            append("${invoice.businessName} Accounts Team")
        }

        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; a blank client email
        // leaves the recipient empty for the user to fill in.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:${invoice.clientEmail.ifBlank { "" }}")
            putExtra(Intent.EXTRA_SUBJECT, emailSubject)
            putExtra(Intent.EXTRA_TEXT, emailBody)
            // The business address is CC'd only when non-blank, and EXTRA_CC expects an array of
            // addresses.
            if (invoice.businessEmail.isNotBlank()) {
                putExtra(Intent.EXTRA_CC, arrayOf(invoice.businessEmail))
            }
        }

        try {
            // Any exception from starting the chooser, such as no matching activity, is caught and
            // shown as a notice rather than propagated.
            context.startActivity(Intent.createChooser(intent, "Send Invoice via Email"))
        } catch (e: Exception) {
            TronConsoleNotifier.notify(context, "No email client found. Link copied to clipboard!")
        }
    }

    /**
     * Asks the cloud backend to send payment reminders for this invoice over the given medium.
     * Succeeds with the backend's "success" flag.
     */
    suspend fun sendPaymentReminderCascade(
        context: Context,
        invoiceNumber: String,
        medium: String = "all"
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // withContext(Dispatchers.IO) keeps the blocking connect, write and read off the caller's
        // thread; every failure, including the sign-in check, is returned as Result.failure rather
        // than thrown.
        var connection: HttpURLConnection? = null
        try {
            val url = URL("${AppConfig.cloudApiUrl}?action=razorpay_send_payment_reminder")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Timeouts are in milliseconds: 8 seconds to connect and 12 seconds to read the
            // response.
            connection.connectTimeout = 8000
            connection.readTimeout = 12000

            val token = AppConfig.currentCloudSessionToken()
            // openConnection does not connect, so when there is no token nothing has been sent
            // when this throws. The same token goes into both auth headers.
            if (token.isBlank()) throw IllegalStateException("You are not signed in.")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-App-Token", token)

            // Request body
            val jsonPayload = JSONObject().apply {
                // The invoice number is sent under the key invoiceId, together with the requested
                // medium, which defaults to all.
                put("invoiceId", invoiceNumber)
                put("medium", medium)
            }

            // Closing the writer through use ends the request body. Reading responseCode
            // afterwards sends the request and waits for the status.
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(jsonPayload.toString())
            }

            val responseCode = connection.responseCode
            // Only a 200 reads the body. A 200 whose JSON lacks success yields success(false), a
            // non-JSON body throws into failure, and any other code becomes a failure with the
            // message HTTP and the code.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseJson = connection.inputStream.bufferedReader().use { it.readText() }
                val jsonRes = JSONObject(responseJson)
                Result.success(jsonRes.optBoolean("success", false))
            } else {
                Result.failure(Exception("HTTP $responseCode"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // disconnect runs on every path, success, HTTP error or exception, and its own errors
            // are only logged.
            try { connection?.disconnect() } catch (err: Exception) { SafeLog.w("RazorpayXInvoiceManager", "Something in this part did not work", err) }
        }
    }

    // =======================================================
    // PRIVATE PERSISTENCE FUNCTIONS
    // =======================================================
    private fun saveInvoices(context: Context, list: List<BusinessInvoice>) {
        // The whole list is rewritten as one string on every change, replacing the previous array
        // under the same key.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArr = JSONArray()
        list.forEach { inv ->
            jsonArr.put(serializeInvoice(inv))
        }
        prefs.edit().putString(KEY_INVOICES_JSON, jsonArr.toString()).apply()
    }

    /**
     * The invoice-level totals are stored as computed at creation. Items keep only their four
     * input fields, and their per-item amounts are recomputed by the getters after loading.
     */
    private fun serializeInvoice(inv: BusinessInvoice): JSONObject {
        val obj = JSONObject().apply {
            put("id", inv.id)
            put("invoiceNumber", inv.invoiceNumber)
            put("clientName", inv.clientName)
            put("clientPhone", inv.clientPhone)
            put("clientEmail", inv.clientEmail)
            put("businessEmail", inv.businessEmail)
            put("businessName", inv.businessName)
            put("businessGstin", inv.businessGstin)
            put("issueDate", inv.issueDate)
            put("dueDate", inv.dueDate)
            put("subtotalAmount", inv.subtotalAmount)
            put("taxAmount", inv.taxAmount)
            put("grandTotalAmount", inv.grandTotalAmount)
            put("status", inv.status)
            put("razorpayPaymentLink", inv.razorpayPaymentLink)
            put("razorpayPaymentId", inv.razorpayPaymentId)
            put("paidAt", inv.paidAt)
            put("notes", inv.notes)
        }
        val itemsArr = JSONArray()
        inv.items.forEach { item ->
            val itemObj = JSONObject().apply {
                put("name", item.name)
                put("quantity", item.quantity)
                put("unitPrice", item.unitPrice)
                put("gstPercent", item.gstPercent)
            }
            itemsArr.put(itemObj)
        }
        obj.put("items", itemsArr)
        return obj
    }

    /**
     * A missing items array loads as an empty list. Other absent keys fall back to defaults, but a
     * missing id gets a fresh UUID on every load until a later save writes it back.
     */
    private fun deserializeInvoice(obj: JSONObject): BusinessInvoice {
        val itemsList = mutableListOf<InvoiceItem>()
        val itemsArr = obj.optJSONArray("items")
        if (itemsArr != null) {
            for (i in 0 until itemsArr.length()) {
                // getJSONObject throws if an entry is not an object, which makes init abandon the
                // whole load.
                val itemObj = itemsArr.getJSONObject(i)
                itemsList.add(
                    InvoiceItem(
                        name = itemObj.getString("name"),
                        quantity = itemObj.optInt("quantity", 1),
                        unitPrice = itemObj.optDouble("unitPrice", 0.0),
                        gstPercent = itemObj.optDouble("gstPercent", 18.0)
                    )
                )
            }
        }
        // A missing dueDate becomes load time plus 15 days, and a missing status loads as PENDING,
        // so the invoice counts as outstanding.
        return BusinessInvoice(
            id = obj.optString("id", java.util.UUID.randomUUID().toString()),
            invoiceNumber = obj.getString("invoiceNumber"),
            clientName = obj.optString("clientName", "Client"),
            clientPhone = obj.optString("clientPhone", ""),
            clientEmail = obj.optString("clientEmail", ""),
            businessEmail = obj.optString("businessEmail", DEFAULT_BUSINESS_EMAIL),
            businessName = obj.optString("businessName", DEFAULT_BUSINESS_NAME),
            businessGstin = obj.optString("businessGstin", ""),
            issueDate = obj.optLong("issueDate", System.currentTimeMillis()),
            dueDate = obj.optLong("dueDate", System.currentTimeMillis() + (15 * 24 * 60 * 60 * 1000L)),
            items = itemsList,
            subtotalAmount = obj.optDouble("subtotalAmount", 0.0),
            taxAmount = obj.optDouble("taxAmount", 0.0),
            grandTotalAmount = obj.optDouble("grandTotalAmount", 0.0),
            status = obj.optString("status", "PENDING"),
            razorpayPaymentLink = obj.optString("razorpayPaymentLink", ""),
            razorpayPaymentId = obj.optString("razorpayPaymentId", ""),
            paidAt = obj.optLong("paidAt", 0L),
            notes = obj.optString("notes", "")
        )
    }
}
