/*
 * Builds a paginated PDF statement for a finalised usage invoice, writes it to the app cache and
 * hands it to a viewer. When the invoice is missing, has no id, or fails
 * UsageStatementFigures.isUsableBill, a notice is shown, the live pricing page opens instead, and
 * null is returned. Otherwise the single entry point resolves the customer and issuer details and
 * builds the line rows through UsageStatementFigures. It then measures every fixed block and
 * splits the rows into page groups so the closing summary cards fit above the footer. Pages are
 * drawn in order with shared Paint objects that the private draw helpers mutate, so every fill
 * sets its colour before drawing.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import com.example.ui.components.TronConsoleNotifier
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no state between calls: every call builds its own paints, layout figures and PdfDocument,
 * and only the constants and typefaces below are shared.
 */
object UsagePdfGenerator {

    // ── Page geometry — A4 portrait at 72 dpi ────────────────────────────────────
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 40f
    /**
     * Right content edge at 595 - 40 = 555, which is the right edge of the table, both card pairs
     * and the footer rule.
     */
    private const val RIGHT_EDGE = PAGE_WIDTH - MARGIN
    /**
     * 555 - 40 = 515 points of usable width between the two margins.
     */
    private const val CONTENT_W = RIGHT_EDGE - MARGIN

    // Content must finish above the running footer rule.
    private const val FOOTER_RULE_Y = PAGE_HEIGHT - 64f
    /**
     * Lowest y that rows and the summary blocks may reach: 842 - 64 = 778 for the rule, and 778 -
     * 12 = 766 for content. The pagination below divides the space above this value into row
     * slots.
     */
    private const val CONTENT_BOTTOM = FOOTER_RULE_Y - 12f

    // ── Palette ─────────────────────────────────────────────────────────────────
    // Plain placeholder colours (the statement's own were missing): dark ink on light bands, and a
    // green, amber and red that tell paid, due and overdue apart.
    private val INK = Color.parseColor("#1D1D1F")
    private val BODY = Color.parseColor("#3A3A3C")
    private val CAPTION = Color.parseColor("#6E6E73")
    private val ACCENT = Color.parseColor("#007AFF")
    private val HAIRLINE = Color.parseColor("#D1D1D6")
    private val CARD_BORDER = Color.parseColor("#C7C7CC")
    private val BAND_BG = Color.parseColor("#F2F2F7")

    /**
     * Each status colour comes with a light background of the same hue, used as the
     * foreground/background pair of the first-page badge.
     */
    private val GREEN = Color.parseColor("#1B7F3B")
    private val GREEN_BG = Color.parseColor("#E6F4EA")
    private val AMBER = Color.parseColor("#A15C00")
    private val AMBER_BG = Color.parseColor("#FFF4E0")
    private val RED = Color.parseColor("#C5162E")
    private val RED_BG = Color.parseColor("#FDECEE")

    // ── Typefaces ───────────────────────────────────────────────────────────────
    private val TF_BODY = Typeface.create("sans-serif", Typeface.NORMAL)
    private val TF_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val TF_BLACK = Typeface.create("sans-serif-black", Typeface.NORMAL)

    /**
     * CARD_PAD is the inner left and right padding of every card, so card text width is the card
     * width minus 2 × 14.
     */
    private const val CARD_PAD = 14f
    private const val CARD_GAP = 16f
    private const val CARD_RADIUS = 13f
    /**
     * ROW_H is the fixed pitch of one table row; the pagination divides vertical space by it and
     * rounds down.
     */
    private const val ROW_H = 33f
    /**
     * Vertical gap between the last table row and the summary cards, reserved in the pagination
     * and added again when drawing.
     */
    private const val TAIL_GAP = 16f

    /**
     * Returns the written PDF file, or null when it falls back to live pricing or any step throws.
     */
    fun generateAndOpenUsagePdf(
        context: Context,
        overview: ComputeBillingManager.BillingCycleOverview,
        invoice: ComputeBillingManager.BillingInvoice? = null
    ): File? {
        // A usage PDF is a statement of a bill that has been finalised. Without a
        // finalised invoice the user is sent to the live pricing page instead.
        if (invoice == null || invoice.invoiceId.isBlank()) {
            TronConsoleNotifier.notify(
                context,
                "A usage PDF is only made once an invoice is finalised. Opening live pricing..."
            )
            openLivePricing(context)
            return null
        }

        // A bill that hasn't been finalised yet has no fixed total to print, so it
        // also falls back to the live pricing page.
        if (!UsageStatementFigures.isUsableBill(
                invoice.totalAmountInr, invoice.cycleStartDate, invoice.cycleEndDate
            )
        ) {
            TronConsoleNotifier.notify(
                context,
                "This bill has no finalised amount yet. Opening live pricing..."
            )
            openLivePricing(context)
            return null
        }

        try {
            val displayFormat = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US)
            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
            // The issued stamp is the time of generation, not a time stored on the invoice, so two
            // exports of the same bill show different values.
            val issuedDate = displayFormat.format(Date())

            // Each cycle bound comes from the invoice when it is positive and otherwise from the
            // live overview; a zero or negative invoice date means unset.
            val startFormatted = dateFormat.format(
                Date(if (invoice.cycleStartDate > 0L) invoice.cycleStartDate else overview.cycleStartDate)
            )
            val endFormatted = dateFormat.format(
                Date(if (invoice.cycleEndDate > 0L) invoice.cycleEndDate else overview.cycleEndDate)
            )

            val id = invoice.invoiceId
            // Paid wins over overdue: a PAID status ignores both the OVERDUE status and the
            // overview's overdue flag, and this choice sets the document title, the badge text and
            // the badge colours.
            val isPaid = invoice.status.equals("PAID", ignoreCase = true)
            val isOverdue = !isPaid && (invoice.status.equals("OVERDUE", ignoreCase = true) ||
                overview.isOverdue)

            val total = invoice.totalAmountInr
            val sym = overview.currencySymbol.ifBlank { "" }

            // ── Bill To: the user whose activity built this invoice ─────────────────
            //
            // The customer is the person using the app. Name, e-mail and phone are
            // resolved together as one set from the invoice, the cycle overview and
            // the signed-in session (falling back to the locally entered profile).
            val localPrefs = context.applicationContext
                .getSharedPreferences("whocaller_local_settings", Context.MODE_PRIVATE)
            val localEmail = localPrefs.getString("user_profile_email", "")?.trim().orEmpty()
            val localPhone = localPrefs.getString("user_profile_phone", "")?.trim().orEmpty()
            val localName = localPrefs.getString("user_profile_name", "")?.trim().orEmpty()
            val signedInUser = SessionAuthManager.currentUser.value
            val signedInEmail = BillingStatementIdentity.usableEmail(signedInUser?.email)
            // The e-mail prefers the signed-in user's usable address and only then the locally
            // saved profile, both passed through usableEmail. Phone and name fall back to the
            // local profile only when the session value is null or blank.
            val sessionEmail = if (signedInEmail.isNotBlank()) signedInEmail
                               else BillingStatementIdentity.usableEmail(localEmail)
            val sessionPhone = signedInUser?.phoneNumber?.takeIf { it.isNotBlank() } ?: localPhone
            val sessionName = signedInUser?.displayName?.takeIf { it.isNotBlank() } ?: localName

            val identity = BillingStatementIdentity.resolve(
                invoiceEmail = invoice.userEmail,
                invoicePhone = invoice.userPhone,
                invoiceName = invoice.customerName,
                cycleEmail = overview.userEmail,
                cyclePhone = overview.userPhone,
                cycleName = overview.customerName,
                sessionEmail = sessionEmail,
                sessionPhone = sessionPhone,
                sessionName = sessionName,
                invoiceId = invoice.invoiceId
            )
            // Fallback text replaces a blank e-mail or phone so the BILLED TO card never prints an
            // empty value.
            val billEmail = identity.email.ifBlank { "Not provided" }
            val billPhone = identity.phone.ifBlank { "Verified Linked Account" }
            val accountReference = identity.accountReference

            // ── Bill By: the seller, taken from the merchant configuration ──────────
            val brand = resolveIssuerIdentity(context)
            // A blank configured company name gets a fixed default, while a blank tax id or
            // corporate e-mail is left out of the issuer card further down.
            val companyName = brand.companyName.ifBlank { "Northwind Telecom" }
            val gstin = brand.taxId
            val brandEmail = brand.email
            // Strips a leading http or https scheme and any trailing slashes, so only the host is
            // printed in the issuer card, the footer and the fallback statement link.
            val siteHost = "https://northwind-telecom.example".removePrefix("https://").removePrefix("http://").trimEnd('/')

            // ── Pre-build wrapped lines (also used to measure heights) ─────────────
            val PRE_TITLE = textPaint(8f, ACCENT, TF_MEDIUM, 0.14f)
            val paintHeading = textPaint(16f, INK, TF_MEDIUM)
            val paintInvoiceNum = textPaint(20f, INK, TF_BLACK)
            val paintDetail = textPaint(8.5f, BODY, TF_BODY)
            val paintNameBold = textPaint(10.5f, INK, TF_MEDIUM)
            val paintBillItem = textPaint(9.5f, INK, TF_MEDIUM)
            val paintBillSubtitle = textPaint(8f, CAPTION, TF_BODY)
            val paintTableNum = textPaint(8.5f, CAPTION, TF_MEDIUM)
            val paintAmountRight = textPaint(9.5f, INK, TF_MEDIUM)
            val paintSummaryLabel = textPaint(10.5f, INK, TF_MEDIUM)
            val paintTotalAmount = textPaint(28f, INK, TF_BLACK)
            val paintFooter = textPaint(8f, CAPTION, TF_BODY)
            // Single mutable fill paint shared by the background, cards, stripes and hairlines.
            // drawCard leaves it in FILL style with zero stroke width, so the next user only needs
            // to set a colour.
            val cardFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

            // The Boolean in each pair marks the bold title line. It picks both the paint and the
            // line height, 13 for bold or 11.5 for detail, in both measureCardHeight and
            // drawCardLines.
            val fromLines = mutableListOf<Pair<String, Boolean>>()
            fromLines.add(companyName to true)
            if (gstin.isNotBlank()) fromLines.add("GSTIN: $gstin" to false)
            if (brandEmail.isNotBlank()) fromLines.add("Corporate: $brandEmail" to false)
            fromLines.add("Web: $siteHost" to false)
            fromLines.add("Payment Gateway: Razorpay Merchant Services" to false)

            val toLines = mutableListOf<Pair<String, Boolean>>()
            toLines.add(identity.name to true)
            toLines.add("Email: $billEmail" to false)
            toLines.add("Phone: $billPhone" to false)
            // Only the first character of the manufacturer is upper-cased; the model string is
            // printed as reported.
            val deviceManufacturer = Build.MANUFACTURER.let { raw ->
                raw.replaceFirstChar { ch -> ch.uppercase() }
            }
            toLines.add("Device: $deviceManufacturer ${Build.MODEL}" to false)

            // ── Line items ──────────────────────────────────────────────────────────
            // Rows come from the live cycle breakdown; UsageStatementFigures decides,
            // from the cycle dates, whether those live rows describe this bill.
            val usageRows = overview.itemizedBreakdown.map { item ->
                UsageStatementFigures.UsageRow(
                    featureTag = item.featureTag,
                    minutesUsed = item.minutesUsed,
                    ratePerMinInr = item.ratePerMinInr,
                    subtotalInr = item.subtotalInr,
                    sessionsCount = item.sessionsCount,
                    ratePublished = true,
                )
            }
            val breakdownForThisBill = UsageStatementFigures.liveRowsDescribeThisBill(
                invoiceStart = invoice.cycleStartDate,
                invoiceEnd = invoice.cycleEndDate,
                cycleStart = overview.cycleStartDate,
                cycleEnd = overview.cycleEndDate
            )
            // The table rows and the summary amounts are read from this statement, not straight
            // from the invoice. Only the grand total printed below uses the invoice total
            // directly.
            val statement = UsageStatementFigures.build(
                billTotalInr = total,
                billComputeSubtotalInr = invoice.computeSubtotalInr,
                billSeatSubtotalInr = invoice.seatSubtotalInr,
                billTaxInr = invoice.gstAmountInr,
                billTotalMinutes = invoice.totalMinutes.coerceAtLeast(0),
                liveRows = usageRows,
                liveRowsBelongToThisBill = breakdownForThisBill
            )
            val items = statement.rows

            val billRows = items

            // ── Payment block ───────────────────────────────────────────────────────
            val paymentMode = invoice.paymentMethod.ifBlank { "Razorpay Gateway (UPI / Cards / NetBanking / Wallet)" }
            val statementUrl = invoice.statementUrl.ifBlank { "$siteHost/statement.php" }
            val paymentLines = mutableListOf<String>()
            paymentLines.add("Payment Mode: $paymentMode")
            // The transaction reference line is added only when the invoice carries a payment id,
            // so the payment card can be four or five lines before wrapping.
            if (invoice.razorpayPaymentId.isNotBlank()) {
                paymentLines.add("Transaction Reference: ${invoice.razorpayPaymentId}")
            }
            paymentLines.add("Generated At: $issuedDate")
            paymentLines.add("Statement: $statementUrl")
            paymentLines.add("Issued by $companyName and recorded on your account")

            val privacyLines = listOf(
                "You pay only for what you actually used. No subscriptions, no hidden fees.",
                "Your details stay linked to your verified account ($accountReference) and are protected on your device with bank-grade encryption."
            )

            // ── Pre-measure fixed block heights (wrap copy first — a block can be planned
            //    shorter than it draws, and then it paints straight over the bill table) ──
            val cardContentW = 221.5f
            // Example: a bold company name plus four single-line details measures 40 + 13 + 4 ×
            // 11.5 + 10 = 109. The taller of the two cards sets the height for both.
            val fromCardH = measureCardHeight(fromLines, paintNameBold, paintDetail, cardContentW)
            val toCardH = measureCardHeight(toLines, paintNameBold, paintDetail, cardContentW)
            val cardH = max(fromCardH, toCardH)

            val detailFmt = paymentLines.flatMap { wrapLines(it, paintDetail, 221.5f) }
            // 40 for the card title area, 11.5 per wrapped line, and 10 at the bottom; five
            // unwrapped payment lines give 40 + 57.5 + 10 = 107.5.
            val bottomLeftH = 40f + (detailFmt.size * 11.5f) + 10f

            // 487 = 515 - 2 × 14, the text width inside the full-width privacy box.
            val privacyFmt = privacyLines.flatMap { wrapLines(it, paintDetail, 487f) }
            // 46 holds the title and the first text line, and every extra line adds 12. Three
            // wrapped lines give 2 × 12 + 46 = 70, and no lines still give 46.
            val privacyBoxH = ((privacyFmt.size - 1).coerceAtLeast(0) * 12f) + 46f

            // The seat row only appears when seat charges were billed.
            val summaryRowsH = (42f + (if (statement.seatAmountInr > 0) 20f else 0f) + 20f + 14f)

            val totalLabel = "Total Charged (${overview.currency})"
            val totalAmountStr = formatMoney(sym, total)
            val totalInlineWidth = paintSummaryLabel.measureText(totalLabel) + 14f +
                paintTotalAmount.measureText(totalAmountStr)
            // When label, 14-point gap and amount fit in 221.5 points, they share one 28-point
            // line. Otherwise the amount drops below the label and the block takes 56.
            val totalSingleH = if (totalInlineWidth <= cardContentW) 28f else 56f
            val bottomRightH = summaryRowsH + totalSingleH + 12f

            // Both cards span the same boxH, so the taller side sets the height of the
            // whole row.
            val boxH = max(bottomRightH, bottomLeftH)
            // Everything drawn after the last table row: the two cards, the gap and
            // the privacy box.
            val tailH = boxH + 16f + privacyBoxH

            // ── Column / row layout ─────────────────────────────────────────────────
            val nW = 36f
            val titleW = 220f
            val minsW = 90f
            val colTitle = MARGIN + nW
            val colMins = MARGIN + nW + titleW
            val colRate = MARGIN + nW + titleW + minsW

            val rowH = ROW_H
            // 154 is the top of the party cards (128 + 18 + 8). Below them come 48 points of
            // section heading and a 24-point table head, so with cardH 109 the first row starts at
            // 335.
            val dataStartTop = 154f + cardH + 72f     // page 1: below the two-column info cards and table head
            // On later pages the table head sits at 114 and is 24 tall, so rows start at 140.
            val contStartTop = 140f                   // continuation pages: below their mini header and table head

            // ── Paginate ────────────────────────────────────────────────────────────
            val pageGroups = mutableListOf<Int>()
            var remaining = billRows.size
            var pageIdx = 0
            while (remaining > 0) {
                val top = if (pageIdx == 0) dataStartTop else contStartTop
                val usableH = CONTENT_BOTTOM - top
                val maxForPage = (usableH / rowH).toInt()
                val tailFits = remaining <= (((usableH - TAIL_GAP - tailH) / rowH).toInt().coerceAtLeast(0))
                val thisPageRows = if (tailFits) remaining else min(remaining, maxForPage)
                // Stops when a page has no room for even one row, so the loop can't spin without
                // making progress.
                if (thisPageRows <= 0) break
                pageGroups.add(thisPageRows)
                remaining -= thisPageRows
                pageIdx++
            }
            // With no rows, one page with zero rows is still planned, so the header, table head
            // and summary tail are always drawn.
            if (pageGroups.isEmpty()) pageGroups.add(0)
            // If the tail block can't fit on the last page, give it a new page.
            while (true) {
                val lastIdx = pageGroups.size - 1
                val lastTop = if (lastIdx == 0) dataStartTop else contStartTop
                val maxRows = (((CONTENT_BOTTOM - lastTop - TAIL_GAP - tailH) / rowH).toInt()).coerceAtLeast(0)
                if (pageGroups[lastIdx] <= maxRows) break
                // Ends the loop when even an empty last page can't hold the tail, since splitting
                // further would add pages forever.
                if (maxRows <= 0) break
                val overflow = pageGroups[lastIdx] - maxRows
                pageGroups[lastIdx] = maxRows
                pageGroups.add(overflow)
            }

            // ── Render ──────────────────────────────────────────────────────────────
            val document = PdfDocument()
            var rowCursor = 0
            val totalPages = pageGroups.size

            for (p in 0 until totalPages) {
                val pageNum = p + 1
                val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNum).create()
                val page = document.startPage(pageInfo)
                val canvas = page.canvas
                var y: Float

                // White background
                cardFill.color = Color.WHITE
                canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), PAGE_HEIGHT.toFloat(), cardFill)

                if (p == 0) {
                    val docTitle = if (isPaid) "TAX INVOICE" else "STATEMENT OF ACCOUNT"
                    val badgeLabel = when {
                        isPaid -> "PAID"
                        isOverdue -> "OVERDUE"
                        else -> ""
                    }
                    val (badgeFg, badgeBg) = when {
                        isPaid -> GREEN to GREEN_BG
                        isOverdue -> RED to RED_BG
                        else -> AMBER to AMBER_BG
                    }
                    // The invoice-number paint is passed as the wordmark paint and the footer
                    // paint as the tagline paint.
                    drawMasthead(
                        canvas, cardFill, PRE_TITLE, paintInvoiceNum, paintFooter,
                        docTitle, badgeLabel, badgeFg, badgeBg, id, issuedDate,
                        "$startFormatted" + "" + endFormatted
                    )
                } else {
                    drawContinuationHeader(canvas, cardFill, paintInvoiceNum, paintDetail, id)
                }

                val eyebrowY: Float
                val headingY: Float
                val theadTop: Float
                if (p == 0) {
                    // Two boxed cards side-by-side (ISSUED BY / BILLED TO)
                    y = 128f
                    canvas.drawText("BILLING PARTIES", MARGIN, y, PRE_TITLE)
                    y += 18f
                    canvas.drawText("Billing details", MARGIN, y, paintHeading)
                    y += 8f
                    val cardY = y

                    val cardAtX = MARGIN
                    val cardAtWidth = 249.5f
                    // 40 + 249.5 + 16 = 305.5, so the second card ends exactly at the 555 right
                    // edge with a 16-point gutter.
                    val cardBetX = 305.5f

                    val fromCardRect = RectF(cardAtX, cardY, cardAtX + cardAtWidth, cardY + cardH)
                    val toCardRect = RectF(cardBetX, cardY, cardBetX + cardAtWidth, cardY + cardH)

                    // Draw cards
                    drawCard(canvas, cardFill, fromCardRect)
                    drawCard(canvas, cardFill, toCardRect)

                    // Card title headers
                    canvas.drawText("ISSUED BY", fromCardRect.left + CARD_PAD, fromCardRect.top + 20f, PRE_TITLE)
                    canvas.drawText("BILLED TO", toCardRect.left + CARD_PAD, toCardRect.top + 20f, PRE_TITLE)

                    // Draw details
                    drawCardLines(canvas, fromLines, paintNameBold, paintDetail, fromCardRect.left + CARD_PAD, fromCardRect.top + 40f, fromCardRect.width() - 2 * CARD_PAD)
                    drawCardLines(canvas, toLines, paintNameBold, paintDetail, toCardRect.left + CARD_PAD, toCardRect.top + 40f, toCardRect.width() - 2 * CARD_PAD)

                    // Itemized section sits just below the cards
                    eyebrowY = cardY + cardH + 22f
                    headingY = cardY + cardH + 40f
                    theadTop = cardY + cardH + 48f
                    y = dataStartTop
                } else {
                    // Continuation pages place the itemized section right under their mini header
                    eyebrowY = 84f
                    headingY = 104f
                    theadTop = 114f
                    y = contStartTop
                }

                // ── Itemized section header ──
                canvas.drawText("USAGE & CHARGES", MARGIN, eyebrowY, PRE_TITLE)
                canvas.drawText("What you were charged for", MARGIN, headingY, paintHeading)
                drawRightAligned(
                    canvas, paintDetail, "Billing period $startFormatted" + "" + endFormatted,
                    RIGHT_EDGE, headingY
                )

                val theadRect = RectF(MARGIN, theadTop, RIGHT_EDGE, theadTop + 24f)
                cardFill.color = BAND_BG
                canvas.drawRoundRect(theadRect, 8f, 8f, cardFill)

                // Built per page, with letter spacing for the small upper-case labels.
                val theadText = textPaint(8f, BODY, TF_MEDIUM, 0.04f) // Letter spacing applied for labels
                val theadBaseline = theadTop + 16f
                canvas.drawText("", MARGIN + 12f, theadBaseline, theadText)
                // The header labels start at the same x positions as the row columns so headings
                // and values line up.
                canvas.drawText("SERVICE DESCRIPTION", MARGIN + nW, theadBaseline, theadText)
                canvas.drawText("USAGE / UNITS", MARGIN + nW + titleW, theadBaseline, theadText)
                canvas.drawText("TARIFF RATE", MARGIN + nW + titleW + minsW, theadBaseline, theadText)
                drawRightAligned(canvas, theadText, "NET AMOUNT", RIGHT_EDGE - 12f, theadBaseline)

                // ── Item rows ──
                val rowsOnPage = pageGroups[p]
                for (j in 0 until rowsOnPage) {
                    // rowCursor carries over from earlier pages, so globalIdx keeps counting
                    // across pages. With groups [6, 2], page 2 shows rows 7 and 8.
                    val item = billRows[rowCursor + j]
                    val globalIdx = rowCursor + j + 1

                    // Zebra striping
                    if (globalIdx % 2 == 0) {
                        cardFill.color = BAND_BG
                        canvas.drawRect(MARGIN, y, RIGHT_EDGE, y + rowH, cardFill)
                    }

                    // Bottom row borders
                    drawHairline(canvas, cardFill, MARGIN, y + rowH, RIGHT_EDGE, CARD_BORDER)

                    // Single-line cells use a baseline 20 below the row top; the two-line
                    // description uses 15 and 26.
                    val ty = y + 20f
                    canvas.drawText("$globalIdx", MARGIN + 12f, ty, paintTableNum)

                    // Display title and description for the feature tag
                    val featureDesc = FeatureUsageTracker.getEffectiveFeatures().firstOrNull { f -> f.tag.equals(item.featureTag, ignoreCase = true) || UnifiedBillingEngine.normalizeTag(f.tag).equals(UnifiedBillingEngine.normalizeTag(item.featureTag), ignoreCase = true) }
                    // Without a match the tag is turned into a title: underscores become spaces,
                    // then each word is lower-cased and capitalised, so "voice_SCREEN" becomes
                    // "Voice Screen".
                    val title = featureDesc?.title ?: item.featureTag.replace('_', ' ').lowercase().split(' ').joinToString(" ") { it.replaceFirstChar { ch -> ch.uppercase() } }
                    val desc = featureDesc?.description ?: "Billed for the time this stays switched on, at the price your account carries."

                    // Both lines are cut to 212 points so they stay inside the 220-point
                    // description column.
                    canvas.drawText(ellipsize(title, paintBillItem, 212f), colTitle, y + 15f, paintBillItem)
                    canvas.drawText(ellipsize(desc, paintBillSubtitle, 212f), colTitle, y + 26f, paintBillSubtitle)

                    // Units
                    val unitStr = if (item.ratePublished && item.ratePerMinInr == 0.0) {
                        "Included"
                    } else {
                        "${item.minutesUsed} mins"
                    }
                    canvas.drawText(unitStr, colMins, y + 20f, paintDetail)

                    // The per-minute rate is shown per hour: 0.5 per minute becomes 30.0 before
                    // formatHourlyRate.
                    val hourlyRateVal = item.ratePerMinInr * 60.0
                    val hourlyRateStr = when {
                        !item.ratePublished -> "As billed"
                        item.ratePerMinInr == 0.0 -> formatMoney(sym, 0.0)
                        else -> "${sym}${FeatureUsageTracker.formatHourlyRate(hourlyRateVal)}" + ""
                    }
                    canvas.drawText(hourlyRateStr, colRate, y + 20f, paintDetail)

                    drawRightAligned(canvas, paintAmountRight, formatMoney(sym, item.subtotalInr), RIGHT_EDGE - 12f, y + 20f)

                    y += rowH
                }
                // Advances by this page's planned group so the next page starts at the first row
                // not yet drawn.
                rowCursor += pageGroups[p]

                // ── Info strips (only on the last page) ──
                if (p == totalPages - 1) {
                    // Same TAIL_GAP the pagination reserved, so the cards start where tailFits
                    // assumed.
                    y += TAIL_GAP
                    val selfTopY = y

                    // Dynamic height to match boxH (fills blank spaces vertically)
                    val selfLeftW = 249.5f
                    val selfRightW = 249.5f
                    val selfLeftX = MARGIN
                    val selfRightX = MARGIN + selfLeftW + 16f

                    // Both boxes take the shared boxH, so the shorter side shows blank space at
                    // its bottom.
                    val selfLeftRect = RectF(selfLeftX, selfTopY, selfLeftX + selfLeftW, selfTopY + boxH)
                    val selfRightRect = RectF(selfRightX, selfTopY, selfRightX + selfRightW, selfTopY + boxH)

                    // Both boxes are exactly boxH tall
                    drawCard(canvas, cardFill, selfLeftRect)
                    drawCard(canvas, cardFill, selfRightRect)

                    // Left Box: Transaction Details
                    canvas.drawText("PAYMENT & SETTLEMENT", selfLeftRect.left + CARD_PAD, selfLeftRect.top + 20f, PRE_TITLE)

                    // Baselines start 40 below the top and step 11.5, the figures bottomLeftH was
                    // measured with.
                    var syY = selfLeftRect.top + 40f
                    for (line in detailFmt) {
                        canvas.drawText(line, selfLeftRect.left + CARD_PAD, syY, paintDetail)
                        syY += 11.5f
                    }

                    // Right Box: Summary/Breakdown
                    canvas.drawText("SUMMARY", selfRightRect.left + CARD_PAD, selfRightRect.top + 20f, PRE_TITLE)

                    // Summary baselines fall at 42, then 62 and possibly 82, stepping 20 as
                    // summaryRowsH assumed.
                    var srY = selfRightRect.top + 42f
                    canvas.drawText("Gross Compute Usage:", selfRightRect.left + CARD_PAD, srY, paintDetail)
                    drawRightAligned(canvas, paintAmountRight, formatMoney(sym, statement.usageAmountInr), selfRightRect.right - CARD_PAD, srY)
                    srY += 20f

                    if (statement.seatAmountInr > 0) {
                        canvas.drawText("Seats & Devices:", selfRightRect.left + CARD_PAD, srY, paintDetail)
                        drawRightAligned(canvas, paintAmountRight, formatMoney(sym, statement.seatAmountInr), selfRightRect.right - CARD_PAD, srY)
                        srY += 20f
                    }

                    // The tax amount takes the row after usage, and after seats when that row is
                    // shown; it is the last row counted in summaryRowsH.
                    canvas.drawText("", selfRightRect.left + CARD_PAD, srY, paintDetail)
                    drawRightAligned(canvas, paintAmountRight, formatMoney(sym, statement.taxAmountInr), selfRightRect.right - CARD_PAD, srY)

                    // Divider above the total
                    drawHairline(canvas, cardFill, selfRightRect.left + CARD_PAD, selfRightRect.top + summaryRowsH, selfRightRect.right - CARD_PAD, HAIRLINE)

                    // Total Charged
                    if (totalSingleH == 28f) {
                        // Single inline
                        canvas.drawText(totalLabel, selfRightRect.left + CARD_PAD, selfRightRect.top + summaryRowsH + 24f, paintSummaryLabel)
                        drawRightAligned(canvas, paintTotalAmount, totalAmountStr, selfRightRect.right - CARD_PAD, selfRightRect.top + summaryRowsH + 24f)
                    } else {
                        // Multi-line
                        canvas.drawText(totalLabel, selfRightRect.left + CARD_PAD, selfRightRect.top + summaryRowsH + 20f, paintSummaryLabel)
                        drawRightAligned(canvas, paintTotalAmount, totalAmountStr, selfRightRect.right - CARD_PAD, selfRightRect.top + summaryRowsH + 48f)
                    }

                    // Privacy Note Box
                    y = selfTopY + boxH + 16f
                    val privacyBox = RectF(MARGIN, y, RIGHT_EDGE, y + privacyBoxH)
                    cardFill.color = BAND_BG
                    canvas.drawRoundRect(privacyBox, 13f, 13f, cardFill)

                    canvas.drawText("COMMERCIAL PRIVACY, NO HIDDEN FEES & DPDP COMPLIANCE", privacyBox.left + CARD_PAD, privacyBox.top + 18f, PRE_TITLE)
                    // The first text baseline is at 34 and each line adds 12, so a single line
                    // leaves exactly the 12 points that make up the 46-point base height.
                    y = privacyBox.top + 34f
                    for (line in privacyFmt) {
                        canvas.drawText(line, privacyBox.left + CARD_PAD, y, paintDetail)
                        y += 12f
                    }
                }

                // ── Running footer rule ──
                drawHairline(canvas, cardFill, MARGIN, FOOTER_RULE_Y, RIGHT_EDGE, HAIRLINE)
                canvas.drawText("Electronically generated by $companyName" + "" + "$siteHost/statement.php", MARGIN, FOOTER_RULE_Y + 14f, paintFooter)
                drawRightAligned(canvas, paintFooter, "Page $pageNum" + "" + totalPages, RIGHT_EDGE, FOOTER_RULE_Y + 14f)
                canvas.drawText("Questions about this statement? Reach us at $siteHost/contact.html", MARGIN, FOOTER_RULE_Y + 28f, paintFooter)

                // Must run before the next startPage, because PdfDocument allows only one open
                // page at a time.
                document.finishPage(page)
            }

            // ── Write + open ────────────────────────────────────────────────────────
            val cacheDir = File(context.cacheDir, "invoices")
            // Files are kept in a cache subfolder, and an earlier export of the same invoice id is
            // overwritten.
            if (!cacheDir.exists()) cacheDir.mkdirs()
            // Each character outside letters, digits, underscore and hyphen becomes an underscore,
            // so "INV/07 A" gives a file name containing "INV_07_A".
            val fileName = "northwind_statement_${id.replace(Regex("[^A-Za-z0-9_-]"), "_")}.pdf"
            val pdfFile = File(cacheDir, fileName)

            // The document is written and both the stream and the document are closed before the
            // file is handed to a viewer.
            val fos = FileOutputStream(pdfFile)
            document.writeTo(fos)
            fos.flush()
            fos.close()
            document.close()

            FileOpenerHelper.openFile(context, pdfFile, true, "Open Usage Statement PDF with")
            return pdfFile

        } catch (e: Exception) {
            // Any exception during layout, drawing or writing is reported with its message, and
            // the caller gets null.
            TronConsoleNotifier.notify(context, "Unable to generate PDF: ${e.message}")
            return null
        }
    }

    // ── Page header: wordmark, status badge, invoice number, meta block ──────────
    private fun drawMasthead(
        canvas: Canvas,
        p: Paint,
        pDocTitle: Paint,
        pHeading: Paint,
        pFooter: Paint,
        docTitle: String,
        badgeLabel: String,
        badgeFg: Int,
        badgeBg: Int,
        invoiceId: String,
        issuedDate: String,
        billingPeriod: String
    ) {
        // Status badge, right-aligned on the eyebrow line.
        val pBadge = textPaint(8f, badgeFg, TF_MEDIUM, 0.08f)
        // The badge is the label width plus 11 points of padding on each side, right-aligned at
        // 555 between y = 40 and 60, with its text centred on a baseline at 53.
        val badgeTextW = pBadge.measureText(badgeLabel)
        val badgePadX = 11f
        val badgeW = badgeTextW + badgePadX * 2
        val badgeR = RectF(RIGHT_EDGE - badgeW, MARGIN, RIGHT_EDGE, MARGIN + 20f)
        p.color = badgeBg
        canvas.drawRoundRect(badgeR, 10f, 10f, p)
        drawCentered(canvas, pBadge, badgeLabel, badgeR.centerX(), MARGIN + 13f)

        // Left column: label, wordmark and a restrained tagline.
        canvas.drawText(docTitle, MARGIN, MARGIN + 12f, pDocTitle)
        canvas.drawText("Northwind Telecom", MARGIN, MARGIN + 36f, pHeading)
        canvas.drawText("Telecom Intelligence, Business CRM & Parental Protection", MARGIN, MARGIN + 50f, pFooter)

        // Right column: invoice number, metadata beneath it.
        val pInvNoLabel = textPaint(9.5f, INK, TF_MEDIUM)
        drawRightAligned(canvas, pInvNoLabel, "Invoice $invoiceId", RIGHT_EDGE, MARGIN + 32f)
        val pMeta = textPaint(8.5f, BODY, TF_BODY)
        drawRightAligned(canvas, pMeta, "Issued $issuedDate", RIGHT_EDGE, MARGIN + 46f)
        drawRightAligned(canvas, pMeta, "Billing period $billingPeriod", RIGHT_EDGE, MARGIN + 58f)

        // Rule separating the masthead from the parties block.
        drawHairline(canvas, p, MARGIN, MARGIN + 66f, RIGHT_EDGE, HAIRLINE)
    }

    // ── Condensed header for pages after the first ───────────────────────────────
    private fun drawContinuationHeader(
        canvas: Canvas,
        p: Paint,
        pHeading: Paint,
        pDetail: Paint,
        invoiceId: String
    ) {
        // The wordmark and continuation label share the baseline at 54, and the rule at 62 sits
        // above the eyebrow at 84 used by later pages.
        canvas.drawText("Northwind Telecom", MARGIN, MARGIN + 14f, textPaint(12f, INK, TF_BLACK))
        drawRightAligned(canvas, pDetail, "Invoice $invoiceId \u00b7 continued", RIGHT_EDGE, MARGIN + 14f)
        drawHairline(canvas, p, MARGIN, MARGIN + 22f, RIGHT_EDGE, HAIRLINE)
    }

    // ── Card: under-shadow, thin border, white backdrop ──────────────────────────
    private fun drawCard(canvas: Canvas, p: Paint, rect: RectF) {
        // Under-shadow
        p.style = Paint.Style.FILL
        // The under-shadow is a band-coloured copy shifted 2 points down, drawn first so the white
        // card covers all but its lower edge.
        p.color = BAND_BG
        canvas.drawRoundRect(rect.left, rect.top + 2f, rect.right, rect.bottom + 2f, 13f, 13f, p)

        p.color = Color.WHITE
        p.setShadowLayer(10f, 0f, 3f, Color.argb(0x0D, 0, 0, 0))
        canvas.drawRoundRect(rect, CARD_RADIUS, CARD_RADIUS, p)
        // The shadow layer is cleared right away because the same paint is reused for every later
        // fill.
        p.clearShadowLayer()

        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        p.color = CARD_BORDER
        canvas.drawRoundRect(rect, CARD_RADIUS, CARD_RADIUS, p)

        // Resets to FILL with zero stroke width so the next user of the shared paint does not draw
        // outlines.
        p.style = Paint.Style.FILL
        p.strokeWidth = 0f
    }

    /**
     * The line is a 1-point filled rectangle rather than a stroke, so it works with the shared
     * paint in FILL style.
     */
    private fun drawHairline(canvas: Canvas, p: Paint, x1: Float, y: Float, x2: Float, color: Int) {
        p.style = Paint.Style.FILL
        p.color = color
        canvas.drawRect(x1, y, x2, y + 1f, p)
    }

    // ── Card body lines ──────────────────────────────────────────────────────────
    private fun drawCardLines(
        canvas: Canvas,
        lines: List<Pair<String, Boolean>>,  // Pair(text, isBoldTitle)
        pTitle: Paint,
        pDetail: Paint,
        startX: Float,
        startY: Float,
        wrapWidth: Float
    ) {
        var lineY = startY
        for ((text, isBold) in lines) {
            val paint = if (isBold) pTitle else pDetail
            // Same 13 and 11.5 line heights as measureCardHeight, so drawn text ends within the
            // measured card height.
            val lineH = if (isBold) 13f else 11.5f

            // Wrap text across lines to fit card width
            val wrapped = wrapLines(text, paint, wrapWidth)
            for (w in wrapped) {
                canvas.drawText(w, startX, lineY, paint)
                lineY += lineH
            }
        }
    }

    private fun drawRightAligned(canvas: Canvas, p: Paint, text: String, rightX: Float, baselineY: Float) {
        // Alignment is restored after drawing because the same paint is also used for left-aligned
        // text.
        val prevAlign = p.textAlign
        p.textAlign = Paint.Align.RIGHT
        canvas.drawText(text, rightX, baselineY, p)
        p.textAlign = prevAlign
    }

    private fun drawCentered(canvas: Canvas, p: Paint, text: String, centerX: Float, baselineY: Float) {
        val prevAlign = p.textAlign
        p.textAlign = Paint.Align.CENTER
        canvas.drawText(text, centerX, baselineY, p)
        p.textAlign = prevAlign
    }

    /**
     * Every text paint is anti-aliased, with subpixel and linear text enabled so glyph widths
     * scale smoothly at the fractional sizes used here.
     */
    private fun textPaint(size: Float, color: Int, typeface: Typeface, letterSpacing: Float = 0f): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isSubpixelText = true
            isLinearText = true
            textSize = size
            this.color = color
            this.typeface = typeface
            this.letterSpacing = letterSpacing
        }
    }

    /**
     * Greedy word wrap: words are split on spaces and newlines, and empty pieces from repeated
     * separators are skipped. A line is emitted when adding the next word would exceed maxWidth.
     */
    private fun wrapLines(text: String, paint: Paint, maxWidth: Float): List<String> {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return emptyList()

        val words = trimmed.split(' ', '\n')
        val lines = mutableListOf<String>()
        var current = ""

        for (word in words) {
            if (word.isEmpty()) continue
            val candidate = if (current.isEmpty()) word else "$current $word"
            // The first word on a line is always accepted, even when too wide on its own. The
            // ellipsize call on emit then cuts that word down.
            if (current.isEmpty() || paint.measureText(candidate) <= maxWidth) {
                current = candidate
            } else {
                lines.add(ellipsize(current, paint, maxWidth))
                current = word
            }
        }

        if (current.isNotEmpty()) {
            lines.add(ellipsize(current, paint, maxWidth))
        }
        return lines
    }

    /**
     * Drops characters from the end, one at a time and re-measuring each time, until the text fits
     * or only one character is left.
     */
    private fun ellipsize(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var cut = text
        while (cut.length > 1 && paint.measureText(cut + "") > maxWidth) {
            cut = cut.dropLast(1)
        }
        return cut + ""
    }

    /** Card height for the given lines, matches drawCardLines:
     *  40f top area + 13f per wrapped title line / 11.5f per wrapped detail line + 10f bottom.
     *  Both cards use this so they can be drawn at the same height. */
    private fun measureCardHeight(
        lines: List<Pair<String, Boolean>>,
        pTitle: Paint,
        pDetail: Paint,
        wrapWidth: Float
    ): Float {
        // Example: one bold line and four detail lines, none wrapping, give 40 + 13 + 4 × 11.5 +
        // 10 = 109.
        var h = 40f
        for ((text, isBold) in lines) {
            val paint = if (isBold) pTitle else pDetail
            val lineH = if (isBold) 13f else 11.5f
            h += wrapLines(text, paint, wrapWidth).size * lineH
        }
        return h + 10f
    }

    private fun formatMoney(symbol: String, amount: Double): String {
        // The body is built with String.format under Locale.US and the currency symbol is placed
        // in front of it.
        val body = String.format(Locale.US, "", amount)
        return "$symbol$body"
    }

    /** Seller details printed in the issuer card. */
    private data class IssuerIdentity(
        val companyName: String,
        val taxId: String,
        val email: String
    )

    /**
     * Issuer block of the PDF invoice. Reads the merchant's default business profile so the
     * invoice names the company that issues it. Blank fields are dropped by the caller rather
     * than printed empty.
     */
    private fun resolveIssuerIdentity(context: Context): IssuerIdentity {
        /**
         * If opening the preferences throws, all three fields resolve to empty strings. The caller
         * then uses its default company name and leaves out the tax id and e-mail lines.
         */
        val prefs = try {
            context.applicationContext.getSharedPreferences(
                "whocaller_razorpayx_invoices",
                Context.MODE_PRIVATE
            )
        } catch (_: Exception) {
            null
        }
        return IssuerIdentity(
            companyName = prefs?.getString("default_business_name", "")?.trim().orEmpty(),
            taxId = prefs?.getString("default_business_gstin", "")?.trim().orEmpty(),
            email = prefs?.getString("default_business_email", "")?.trim().orEmpty()
        )
    }

    /** Opens the live pricing page when no finalised invoice exists. */
    private fun openLivePricing(context: Context) {
        try {
            val pricingPage = "https://northwind-telecom.example/credits.html"
            // NEW_TASK lets the view intent start from a context that is not an Activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pricingPage)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // A failure to open the page is only logged; the caller still returns null after
            // showing its notice.
            SafeLog.e("UsagePdfGenerator", "The live pricing page could not be opened", e)
        }
    }
}
