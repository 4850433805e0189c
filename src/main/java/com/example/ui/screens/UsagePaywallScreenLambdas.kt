/*
 * Defines ready-made composable lambdas that the usage and paywall screen passes into slots:
 * circular icon badges, button contents, information rows, field labels and back links. Each is a
 * top-level val, so one lambda object is created once and reused for every caller. None takes
 * parameters or reads state, so each always shows the same text in the shared colors such as
 * appleAccent, appleInk and appleBody. The receiver type decides where each lambda can go.
 * RowScope lambdas fit row-style slots and may use Modifier.weight, the LazyItemScope one fits a
 * lazy list item, and plain ones fit any slot.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid

// Slot content lambdas used by the usage and paywall screen.

internal val livePricingIconBadge: @Composable () -> Unit = {
    Box(
        Modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(appleBand),
        contentAlignment = Alignment.Center
    ) {
        // The badge has no text beside it, so the icon carries the contentDescription. The 16 dp
        // icon is centered in the 34 dp circle, which leaves (34 - 16) / 2 = 9 dp on every side.
        TronIcon(
            icon = Icons.Default.OpenInBrowser,
            contentDescription = "Live Pricing & Tariff",
            modifier = Modifier.size(16.dp),
            tint = appleAccent
        )
    }
}

/**
 * Same 34 dp circle as livePricingIconBadge. The modifier chain applies clip before background, so
 * the appleBand fill is painted inside the circle; in the reverse order the fill would be drawn as
 * a square.
 */
internal val closeIconBadge: @Composable () -> Unit = {
    Box(
        Modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(appleBand),
        contentAlignment = Alignment.Center
    ) {
        // Tinted appleInk rather than appleAccent. Apart from the icon and its description, this
        // is the only difference from the live pricing badge.
        TronIcon(
            icon = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(16.dp),
            tint = appleInk
        )
    }
}

/**
 * The icon has a null description because the "Retry" text beside it already names the action. The
 * 6 dp Spacer sets the gap between icon and label.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(15.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Retry", fontSize = 12.sp.fluid(), fontWeight = FontWeight.Bold)
}


/**
 * The label's explicit appleAccent color overrides the content color that the surrounding button
 * provides. The icon receives the same value through tint.
 */
internal val liveTariffButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Default.OpenInBrowser,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = appleAccent
    )
    Spacer(Modifier.width(6.dp))
    Text("Live Tariff ↗", fontSize = 12.sp.fluid(), fontWeight = FontWeight.Bold, color = appleAccent)
}


/**
 * Uses the fixed AppTokens.Type.labelMd size instead of a fluid() size. maxLines = 1 keeps the
 * label on one line in a narrow button. The Text sets no color, so it takes whatever content color
 * the caller provides.
 */
internal val addMoneyButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Default.Payment,
        contentDescription = null,
        modifier = Modifier.size(15.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Add money", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.SemiBold, maxLines = 1)
}


/**
 * Alignment.Top keeps the 14 dp icon level with the first line when the notice wraps. With
 * CenterVertically the icon would sit halfway down the paragraph.
 */
internal val cloudSyncRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        TronIcon(
            icon = Icons.Default.CloudSync,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = appleAccent
        )
        Spacer(Modifier.width(8.dp))
        // Modifier.weight compiles here only because this Text runs inside Row's RowScope.
        // weight(1f) gives it all the width left after the icon and the 8 dp spacer, so the
        // sentence wraps instead of running past the row.
        Text(
            text = "Always-on protection stays switched on in the background, so help is there whenever you need it.",
            fontSize = 10.sp.fluid(),
            color = appleBody,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium
        )
    }
}


/**
 * A text-only button label that uses the same labelMd token size as addMoneyButtonContent, with no
 * icon.
 */
internal val webPortalButtonContent: @Composable RowScope.() -> Unit = {
    Text("Web Portal", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.SemiBold)
}


/**
 * The content is only an icon, so the "Refresh" contentDescription is its sole accessible label.
 * It differs from refreshInkButtonContent only in its appleOverdueInk tint.
 */
internal val refreshOutlinedButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Default.Refresh,
        contentDescription = "Refresh",
        modifier = Modifier.size(16.dp),
        tint = appleOverdueInk
    )
}


/**
 * Same as refreshOutlinedButtonContent but tinted appleInk. Each is its own val, so editing one
 * leaves the other unchanged.
 */
internal val refreshInkButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Default.Refresh,
        contentDescription = "Refresh",
        modifier = Modifier.size(16.dp),
        tint = appleInk
    )
}


internal val statementRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TronIcon(
            icon = Icons.Default.Receipt,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = appleAccent
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) makes the label take all spare width. This pushes the arrow Text after it to
        // the row's end edge, and the arrow stays there even when the label wraps.
        Text(
            text = "Go to your statements & receipts",
            fontSize = 12.sp.fluid(),
            fontWeight = FontWeight.SemiBold,
            color = appleAccent,
            modifier = Modifier.weight(1f)
        )
        // The arrow is a separate Text, one step larger than the label (13 sp against 12 sp), in
        // the same appleAccent color.
        Text(
            text = "→",
            fontSize = 13.sp.fluid(),
            fontWeight = FontWeight.SemiBold,
            color = appleAccent
        )
    }
}


/**
 * A compact variant: 12 dp icon, 4 dp gap and 11 sp text, compared with 15 dp, 6 dp and 12 sp in
 * retryButtonContent.
 */
internal val viewOnlineButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Default.OpenInBrowser,
        contentDescription = null,
        modifier = Modifier.size(12.dp),
        tint = appleAccent
    )
    Spacer(Modifier.width(4.dp))
    Text("View Online ↗", fontSize = 11.sp.fluid(), fontWeight = FontWeight.SemiBold, color = appleAccent)
}


/**
 * Same 12 dp / 4 dp / 11 sp sizing as viewOnlineButtonContent, but the icon and label both use
 * appleOnAccent instead of appleAccent.
 */
internal val pdfStatementButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Default.PictureAsPdf,
        contentDescription = null,
        modifier = Modifier.size(12.dp),
        tint = appleOnAccent
    )
    Spacer(Modifier.width(4.dp))
    Text("PDF Statement", fontSize = 11.sp.fluid(), fontWeight = FontWeight.SemiBold, color = appleOnAccent)
}


/**
 * A larger sibling of pdfStatementButtonContent: a 14 dp icon and a 6 dp gap, with the same 11 sp
 * appleOnAccent text.
 */
internal val downloadPdfButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Default.PictureAsPdf,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = appleOnAccent
    )
    Spacer(Modifier.width(6.dp))
    Text("Download Your Statement (PDF)", fontSize = 11.sp.fluid(), fontWeight = FontWeight.SemiBold, color = appleOnAccent)
}


internal val noStatementsColumn: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("No statements yet.", fontSize = 11.sp.fluid(), fontWeight = FontWeight.SemiBold, color = appleInk)
        Spacer(Modifier.height(2.dp))
        // CenterHorizontally only centers each Text's box within the Column. TextAlign.Center is
        // also needed so that the wrapped lines of this longer paragraph are centered inside that
        // box.
        Text(
            "Your statement lists everything you used and what it came to. What your services have cost so far is shown in this period.",
            fontSize = 9.5.sp.fluid(),
            color = appleBody,
            textAlign = TextAlign.Center
        )
    }
}


/**
 * Same 14 dp / 6 dp / 11 sp layout as downloadPdfButtonContent, but in appleAccent instead of
 * appleOnAccent.
 */
internal val openStatementButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Default.OpenInBrowser,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = appleAccent
    )
    Spacer(Modifier.width(6.dp))
    Text("Open Your Statement Online ↗", fontSize = 11.sp.fluid(), fontWeight = FontWeight.SemiBold, color = appleAccent)
}


/**
 * Alignment.Start with no textAlign leaves both texts start-aligned, unlike the centered
 * noStatementsColumn. An 11 sp semibold heading in appleInk sits over a 9.5 sp body in appleBody.
 */
internal val statementPdfColumn: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Your statement and PDF list everything you used and what it came to.",
            fontSize = 11.sp.fluid(),
            fontWeight = FontWeight.SemiBold,
            color = appleInk
        )
        Spacer(Modifier.height(2.dp))
        Text(
            "Nothing is downloaded before a statement is issued. What you have used so far is listed above.",
            fontSize = 9.5.sp.fluid(),
            color = appleBody
        )
    }
}


/**
 * Same sizes and tint as openStatementButtonContent; only the label text differs.
 */
internal val viewLiveTariffButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Default.OpenInBrowser,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = appleAccent
    )
    Spacer(Modifier.width(6.dp))
    Text("View Live Tariff & Rates Online ↗", fontSize = 11.sp.fluid(), fontWeight = FontWeight.SemiBold, color = appleAccent)
}


internal val backRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("←", fontSize = 13.sp.fluid(), fontWeight = FontWeight.SemiBold, color = appleBody)
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets this label wrap beside the fixed-width arrow Text rather than pushing
        // the arrow out of place. Arrangement.Start keeps the group at the leading edge.
        Text(
            "← Back to your balance",
            fontSize = 11.sp.fluid(),
            fontWeight = FontWeight.SemiBold,
            color = appleBody,
            modifier = Modifier.weight(1f)
        )
    }
}


/**
 * Same layout as backRow with a longer label. The two are separate vals, so a style change must be
 * made in both.
 */
internal val backServicesRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("←", fontSize = 13.sp.fluid(), fontWeight = FontWeight.SemiBold, color = appleBody)
        Spacer(Modifier.width(8.dp))
        Text(
            "← Back to your balance & services",
            fontSize = 11.sp.fluid(),
            fontWeight = FontWeight.SemiBold,
            color = appleBody,
            modifier = Modifier.weight(1f)
        )
    }
}


/**
 * The LazyItemScope receiver lets this lambda be passed directly as a lazy list item's content.
 * fillMaxWidth on the Row gives the weighted text the full item width to wrap in.
 */
internal val securityItem: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TronIcon(
            icon = Icons.Default.Security,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = appleBody
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Payments processed via Razorpay Live (UPI, RuPay, Visa, NetBanking).",
            fontSize = 9.5.sp.fluid(),
            color = appleBody,
            modifier = Modifier.weight(1f)
        )
    }
}


internal val razorpaySetupRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Passes the icon and a null description by position and sets no size. rupeeLimitRow and
        // addMoneyRow instead fix the size at AppTokens.Icon.md.
        TronIcon(Icons.Default.Payment, null, tint = appleAccent)
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Razorpay Setup",
            fontWeight = FontWeight.SemiBold,
            color = appleInk,
            fontSize = 16.sp.fluid(),
            modifier = Modifier.weight(1f)
        )
    }
}


/**
 * Sets the appleBody color. customLimitLabel, enterLimitLabel, amountLabel and
 * typeAmountPlaceholder set none and take the caller's content color.
 */
internal val accountHolderLabel: @Composable () -> Unit = {
    Text("Account Holder / Full Name", color = appleBody)
}


internal val billingEmailLabel: @Composable () -> Unit = {
    Text("Billing Email (For Tax Invoices)", color = appleBody)
}


/**
 * Bold with no color, so the label follows the content color of the button that hosts it.
 */
internal val savePreferenceButtonContent: @Composable RowScope.() -> Unit = {
    Text("Save Preference", fontWeight = FontWeight.Bold)
}


/**
 * Identical to cancelLimitButtonContent and cancelAddMoneyButtonContent. Each is a separate val,
 * so changing one does not change the others.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = appleBody)
}


/**
 * A heading row: an AppTokens.Icon.md icon, an 8 dp gap, and a 16 sp title weighted to fill the
 * remaining width.
 */
internal val rupeeLimitRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TronIcon(Icons.Default.Speed, null, tint = appleAccent, modifier = Modifier.size(AppTokens.Icon.md))
        Spacer(Modifier.width(8.dp))
        Text(
            "Your Rupee Limit",
            fontSize = 16.sp.fluid(),
            fontWeight = FontWeight.SemiBold,
            color = appleInk,
            modifier = Modifier.weight(1f)
        )
    }
}


/**
 * No size, weight or color is given, so this Text takes the caller's text style and content color.
 */
internal val customLimitLabel: @Composable () -> Unit = { Text("Custom Limit in ₹") }


internal val enterLimitLabel: @Composable () -> Unit = { Text("Enter your limit") }


internal val saveLimitButtonContent: @Composable RowScope.() -> Unit = {
    Text("Save Limit", fontWeight = FontWeight.Bold)
}


internal val cancelLimitButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = appleBody)
}


/**
 * Same layout as rupeeLimitRow, with the Payment icon and its own title.
 */
internal val addMoneyRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TronIcon(Icons.Default.Payment, null, tint = appleAccent, modifier = Modifier.size(AppTokens.Icon.md))
        Spacer(Modifier.width(8.dp))
        Text(
            "Add money to your balance",
            fontSize = 16.sp.fluid(),
            fontWeight = FontWeight.SemiBold,
            color = appleInk,
            modifier = Modifier.weight(1f)
        )
    }
}


internal val amountLabel: @Composable () -> Unit = { Text("Amount in ₹") }


internal val typeAmountPlaceholder: @Composable () -> Unit = { Text("Type an amount") }


/**
 * A bold "Add money" label without the icon, the labelMd size or the maxLines = 1 limit of
 * addMoneyButtonContent.
 */
internal val addMoneyButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Add money", fontWeight = FontWeight.Bold)
}


internal val cancelAddMoneyButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = appleBody)
}
