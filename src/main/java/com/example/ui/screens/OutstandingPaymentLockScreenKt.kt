/*
 * Renders the full-screen notice shown when the account owes money or has missed its daily cloud
 * check-in. It comes in two skins: a neon HUD look when isLocked is true and plain Material
 * otherwise. Nearly every element branches on isLocked for styling and on isDailyCheckIn for
 * wording. The caller owns all the MutableState holders (payment ID, banners, busy flags, pending
 * reference, notice dismissal). This composable reads them to render and hands them to the tap
 * handlers onCheckInTapped, onPayTapped and onUpiTapped, whose writes come back through
 * recomposition. The charge breakdown is built from overview through
 * UnifiedBillingEngine.calculate, buildTheInvoice and PaymentWall.formatAmount, and it is shown
 * only when it sums to dueAmount.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppTokens
import com.example.ui.theme.ResponsiveUtils
import com.example.ui.theme.TronLabelFontFamily
import com.example.ui.theme.TronOrbitronFamily
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronType
import com.example.util.AppConfig
import com.example.util.ComputeBillingManager
import com.example.util.PaymentWall
import com.example.util.UnifiedBillingEngine
import kotlinx.coroutines.CoroutineScope

/*
 * Content of the outstanding-payment lock screen: the bill figures, the
 * status banners and the payment actions.
 */
@Composable
fun OutstandingPaymentLockContent(
    isLocked: Boolean,
    isDailyCheckIn: Boolean,
    onRecheck: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    dueAmount: Double,
    dueAmountText: String?,
    paymentIdState: MutableState<String>,
    noticeDismissedState: MutableState<Boolean>,
    overview: ComputeBillingManager.BillingCycleOverview,
    currencySymbol: String,
    currencyCode: String,
    primaryBannerState: MutableState<String?>,
    secondaryBannerState: MutableState<String?>,
    checkInBusyState: MutableState<Boolean>,
    pendingRefState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    // The outer Box draws its children in declaration order. The HUD background therefore sits
    // behind the content column, and the HUD overlay, added last, is painted over it. The status
    // and navigation bar paddings keep every element clear of the system bars before the 20dp and
    // 24dp margins are applied.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center
    ) {
    // The background layer exists only in the locked skin. In the plain skin the theme's own
    // window background shows through behind the column.
    if (isLocked) {
        com.example.ui.components.TronHudBackground(modifier = Modifier.fillMaxSize())
    }
    // Width is capped at 520dp, so on tablets and in landscape the cards stay a readable width and
    // are centred by the parent Box. verticalScroll keeps every card and button reachable on short
    // screens or with large font scaling.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Accent colour used by the plain (non-HUD) styling.
        val tronRed = if (isLocked) TronRed else if (isDailyCheckIn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        // Refresh is used for the check-in case and Lock for the payment case. The choice ignores
        // isLocked, so both skins show the same glyph for the same situation.
        val heroIcon = if (isDailyCheckIn) Icons.Filled.Refresh else Icons.Filled.Lock
        // The outer hero plate is a radiant rounded plate in the HUD skin. In the plain skin it is
        // a faint circle tinted with tronRed at 12% alpha, which means primary for check-in and
        // error for a payment due.
        val heroCirclePlate = if (isLocked) {
            Modifier.tronRadiantPlate(
                cornerRadius = 18.dp,
                fill = com.example.ui.theme.TronRed.copy(alpha = 0.14f),
                rail = com.example.ui.theme.TronGold,
                brightRail = com.example.ui.theme.TronGoldBright,
                opticError = com.example.ui.theme.TronRed
            )
        } else {
            Modifier
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(tronRed.copy(alpha = 0.12f))
        }
        // The hero is two nested boxes. The 80dp outer plate holds a 54dp inner plate, which holds
        // a 30dp icon, all centred. That leaves a ring of outer plate (80 - 54) / 2 = 13dp wide
        // around the inner one.
        Box(
            modifier = Modifier
                .size(80.dp)
                .then(heroCirclePlate),
            contentAlignment = Alignment.Center
        ) {
            // The inner plate is the solid part of the hero. In the HUD skin its rail is red
            // instead of gold. In the plain skin it is a fully opaque tronRed circle, so the icon
            // on it is tinted white.
            val iconCirclePlate = if (isLocked) {
                Modifier.tronRadiantPlate(
                    cornerRadius = 14.dp,
                    fill = com.example.ui.theme.TronRed.copy(alpha = 0.22f),
                    rail = com.example.ui.theme.TronRed,
                    brightRail = com.example.ui.theme.TronGoldBright,
                    opticError = com.example.ui.theme.TronRed
                )
            } else {
                Modifier
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(tronRed)
            }
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .then(iconCirclePlate),
                contentAlignment = Alignment.Center
            ) {
                // The icon is gold-bright on the HUD plate and white on the plain circle.
                // contentDescription is set so screen readers announce which kind of lock applies.
                TronIcon(
                    imageVector = heroIcon,
                    contentDescription = if (isDailyCheckIn) "Daily check-in required" else "App access locked",
                    modifier = Modifier.size(30.dp),
                    tint = if (isLocked) com.example.ui.theme.TronGoldBright else Color.White
                )
            }
        }
        Spacer(Modifier.height(16.dp))
                // The wording for each case is written out separately in both skins. A copy change
                // to the title has to be made in both branches to keep them consistent.
                if (isLocked) {
            TronNeonText(
                text = if (isDailyCheckIn) "DAILY CHECK-IN REQUIRED" else "OUTSTANDING PAYMENT DUE",
                glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.6f),
                color = com.example.ui.theme.TronText,
                style = TronType.displayName.copy(
                    fontSize = AppTokens.Type.titleLg,
                    textAlign = TextAlign.Center,
                    lineHeight = 28.sp
                ),
                haloRadius = 12.dp
            )
        } else {
            // The plain-skin title uses the theme's onBackground colour rather than tronRed, so
            // only the hero and labels carry the accent.
            Text(
                text = if (isDailyCheckIn) "Cloud Meter Sync Required" else "Outstanding Payment Due",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.ExtraBold
                ),
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(6.dp))

        // remember has no keys, so the hours since the last cloud sync are read once when this
        // composable enters composition. The figure in the body text does not advance while the
        // screen stays open. It is also read in the payment case, where it is not displayed.
        val hoursOffline = remember { ComputeBillingManager.getHoursSinceLastCloudSync(context) }
        // The check-in body interpolates hoursOffline directly. The payment body is fixed text and
        // does not mention the amount, which is shown in the card below.
        val bodyText = if (isDailyCheckIn) {
            "Your device has been offline for $hoursOffline hours. Ringmark checks in with your account once a day so your protections and your bill are always up to date. Connect to the internet and tap sync to restore access."
        } else {
            "App access is temporarily locked while your bill is being settled. Complete payment to instantly unlock all features."
        }
        // The HUD body uses a smaller halo (5dp) and a dim glow than the title, so long body text
        // stays legible.
        if (isLocked) {
            TronNeonText(
                text = bodyText,
                glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.22f),
                color = com.example.ui.theme.TronTextBody,
                style = TronType.body.copy(
                    fontSize = AppTokens.Type.labelMd,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                ),
                haloRadius = 5.dp
            )
        } else {
            Text(
                text = bodyText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
        }

        // These spacers set the vertical rhythm between sections. Changing them moves every card
        // below.
        Spacer(Modifier.height(20.dp))

        // In the HUD skin the card container is transparent and the tronRadiantPlate modifier
        // supplies the visible fill and rails. The cut-corner shape only clips content. In the
        // plain skin the shared card shape and a half-transparent surfaceVariant do that job.
        val dueCardShape = if (isLocked) TronCutShape(16.dp) else com.example.ui.theme.AppShape.card
        val dueCardColors = CardDefaults.cardColors(
            containerColor = if (isLocked) Color.Transparent
            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
        // The radiant plate is chained with then only in the HUD skin. The plain branch adds an
        // empty Modifier, so the card's own colours are all that show.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isLocked) Modifier.tronRadiantPlate(cornerRadius = 16.dp, fill = com.example.ui.theme.TronSurface.copy(alpha = 0.94f), rail = com.example.ui.theme.TronGold, brightRail = com.example.ui.theme.TronGoldBright, opticError = com.example.ui.theme.TronRed) else Modifier),
            shape = dueCardShape,
            colors = dueCardColors
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The card label uses the same two-skin pattern. In the plain check-in case it
                // reads as a reconciliation heading rather than a check-in heading.
                if (isLocked) {
                    TronNeonText(
                        text = if (isDailyCheckIn) "DAILY CHECK-IN" else "TOTAL AMOUNT DUE",
                        glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.5f),
                        color = com.example.ui.theme.TronGoldBright,
                        style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelLg, textAlign = TextAlign.Center, lineHeight = 20.sp),
                        haloRadius = 8.dp
                    )
                } else {
                    Text(
                        text = if (isDailyCheckIn) "DAILY METER RECONCILIATION" else "TOTAL AMOUNT DUE",
                        color = tronRed,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    )
                }
                // A 4dp gap is kept between the label and the large figure.
                Spacer(Modifier.height(4.dp))
                // The first matching case picks the large figure. Check-in always shows the
                // missed-interval wording, whatever the amount. Otherwise the formatted text is
                // shown only when dueAmount is above zero and dueAmountText is non-null. For
                // example, dueAmount 0.0 with text present shows "pending verification", and
                // dueAmount 499.5 with null text also shows it.
                val amountDisplayText = if (isDailyCheckIn) {
                    if (isLocked) "DAILY CHECK-IN MISSED" else "24h Sync Interval Exceeded"
                } else if (dueAmount > 0.0 && dueAmountText != null) {
                    dueAmountText
                } else {
                    if (isLocked) "AMOUNT PENDING VERIFICATION" else "Amount pending verification"
                }
                // On compact screens the figure drops from 28sp to 22sp. Line height follows, 26sp
                // against 32sp, keeping the same 4sp of leading in both sizes.
                if (isLocked) {
                    TronNeonText(
                        text = amountDisplayText,
                        glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.65f),
                        color = com.example.ui.theme.TronText,
                        style = TronType.displayNumber.copy(fontSize = if (ResponsiveUtils.isCompact) 22.sp else 28.sp, textAlign = TextAlign.Center, lineHeight = if (ResponsiveUtils.isCompact) 26.sp else 32.sp),
                        haloRadius = 14.dp
                    )
                } else {
                    // The plain skin swaps font family by case. The label family is used for the
                    // check-in sentence and the Orbitron family for a currency amount.
                    Text(
                        text = amountDisplayText,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = if (ResponsiveUtils.isCompact) 22.sp else 28.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = if (isDailyCheckIn) TronLabelFontFamily else TronOrbitronFamily,
                        textAlign = TextAlign.Center
                    )
                }
                // A 6dp gap separates the figure from the status badge below it.
                Spacer(Modifier.height(6.dp))
                // The badge wording comes from the first true branch, so precedence matters. An
                // overdue cycle that has also hit its usage limit shows CYCLE OVERDUE. A cycle
                // that is not overdue and has not hit its limit shows INVOICE PENDING. Only
                // not-overdue with the limit reached gives USAGE LIMIT REACHED.
                val usageDescription = when {
                    isDailyCheckIn -> "OFFLINE LIMIT REACHED"
                    overview.isOverdue -> "CYCLE OVERDUE"
                    !overview.isUsageLimitReached -> "INVOICE PENDING"
                    else -> "USAGE LIMIT REACHED"
                }
                // The badge is a small radiant plate in the HUD skin and a pill clipped to a
                // circle with a 15% tronRed tint in the plain skin. padding comes after the
                // background modifiers, so the tint covers the padded area and the icon and text
                // are inset within it.
                Row(
                    modifier = Modifier
                        .then(if (isLocked) Modifier.tronRadiantPlate(cornerRadius = 8.dp, fill = com.example.ui.theme.TronRed.copy(alpha = 0.16f), rail = com.example.ui.theme.TronGold, brightRail = com.example.ui.theme.TronGoldBright.copy(alpha = 0.9f), opticError = com.example.ui.theme.TronRed) else Modifier.clip(androidx.compose.foundation.shape.CircleShape).background(tronRed.copy(alpha = 0.15f)))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The badge icon is decorative, so its contentDescription is null. The text
                    // beside it carries the meaning for accessibility.
                    val badgeIcon = if (isDailyCheckIn) Icons.Filled.Refresh else Icons.Filled.Warning
                    TronIcon(
                        imageVector = badgeIcon,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = if (isLocked) com.example.ui.theme.TronGoldBright else tronRed
                    )
                    // A fixed 6dp gap separates the 13dp badge icon from the badge text.
                    Spacer(Modifier.width(6.dp))
                    if (isLocked) {
                        TronNeonText(
                            text = usageDescription,
                            glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.45f),
                            color = com.example.ui.theme.TronGoldBright,
                            style = TronType.hudCaption.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 16.sp),
                            haloRadius = 6.dp
                        )
                    } else {
                        Text(
                            text = usageDescription,
                            color = tronRed,
                            fontWeight = FontWeight.Bold,
                            fontSize = AppTokens.Type.labelMd
                        )
                    }
                }

                // The figures above are the last ones received for the account,
                // not necessarily what is true right now.
                if (!overview.isFiguresRefreshed && !isDailyCheckIn) {
                    // This note is skipped in the check-in case because that case shows no bill
                    // figures. It appears only when overview.isFiguresRefreshed is false.
                    Spacer(Modifier.height(10.dp))
                    if (isLocked) {
                        TronNeonText(
                            text = "These are the last figures we received for your account. We could not reach it just now, so please try again in a moment.",
                            glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.22f),
                            color = com.example.ui.theme.TronTextSecondary,
                            style = TronType.body.copy(fontSize = AppTokens.Type.labelMd, textAlign = TextAlign.Center, lineHeight = 18.sp),
                            haloRadius = 5.dp
                        )
                    } else {
                        Text(
                            text = "These are the last figures we received for your account. We could not reach it just now, so please try again in a moment.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }

        // A 16dp gap separates the due card from the breakdown card.
        Spacer(Modifier.height(16.dp))

        // Formula of charges — cards follow the Tron Call Panel language.
        val breakdownCardShape = if (isLocked) TronCutShape(14.dp) else com.example.ui.theme.AppShape.card
        val breakdownContainerColor = if (isLocked) Color.Transparent
            else MaterialTheme.colorScheme.surface
        // The breakdown card uses the same skin switch as the due card, with a 14dp corner instead
        // of 16dp.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isLocked) Modifier.tronRadiantPlate(cornerRadius = 14.dp, fill = com.example.ui.theme.TronSurface.copy(alpha = 0.94f), rail = com.example.ui.theme.TronGold, brightRail = com.example.ui.theme.TronGoldBright, opticError = com.example.ui.theme.TronRed) else Modifier),
            shape = breakdownCardShape,
            colors = CardDefaults.cardColors(containerColor = breakdownContainerColor)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // The breakdown heading is left-aligned, unlike the centred due card, because the
                // column below uses Alignment.Start.
                if (isLocked) {
                    TronNeonText(
                        text = "WHAT YOU ARE BEING CHARGED FOR",
                        glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.5f),
                        color = com.example.ui.theme.TronGoldBright,
                        style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelLg, lineHeight = 20.sp),
                        haloRadius = 8.dp
                    )
                } else {
                    Text(
                        text = "What you are being charged for",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
                Spacer(Modifier.height(12.dp))

                // The summary is recomputed only when overview changes by equality. Recompositions
                // caused by banners or busy flags reuse the cached result.
                val billSummary = remember(overview) {
                    UnifiedBillingEngine.calculate(overview)
                }
                // The invoice is built from both the overview and the engine's summary, and it is
                // rebuilt when either changes.
                val invoiceResult = remember(overview, billSummary) {
                    buildTheInvoice(overview, billSummary)
                }

                // Each invoice line is formatted with the caller's currency symbol and code, plus
                // a converted figure from masterConvertedFigure. Lines for which
                // PaymentWall.formatAmount returns null are dropped by mapNotNull. Each BillLine
                // keeps the raw amountInr so the sum can be checked below. invoiceResult derives
                // only from overview, so the keys used here cover its changes.
                val lineItems = remember(overview, currencySymbol, currencyCode) {
                    invoiceResult.lines.mapNotNull { line ->
                        PaymentWall.formatAmount(
                            amountInr = line.amountInr,
                            currencySymbol = currencySymbol,
                            currencyCode = currencyCode,
                            masterConvertedAmount = masterConvertedFigure(overview, line.amountInr)
                        )?.let { BillLine(line.title, it, line.amountInr) }
                    }
                }
                val linesAddUpToTotal = lineItems.isNotEmpty() &&
                    kotlin.math.abs(lineItems.sumOf { it.amountInr } - dueAmount) < 0.01
                // Both conditions must hold: buildTheInvoice must report the invoice complete, and
                // the formatted lines must add up to dueAmount. If either fails, the placeholder
                // message is shown instead of the lines.
                val showBreakdown = invoiceResult.isComplete && linesAddUpToTotal
                // One-off effect that receives whether the breakdown is shown.
                val breakdownSentState = remember { mutableStateOf(false) }
                // Because the effect is keyed on Unit, it runs once each time this composable
                // enters composition. recordTheBreakdown therefore receives showBreakdown as
                // computed on that first pass, and later changes to overview do not re-run it. It
                // also gets the remembered breakdownSentState holder, which it may write.
                LaunchedEffect(Unit) { recordTheBreakdown(showBreakdown, context, breakdownSentState) }
                // Rows are drawn in invoice order. Each row gets the line title, the already
                // formatted amount and the skin flag.
                if (showBreakdown) {
                    lineItems.forEach { item -> BillLineRow(item.title, item.formattedAmount, isLocked) }
                } else {
                    // Never show a breakdown that does not add up to the number above.
                                        if (isLocked) {
                        // The placeholder text is the same in both skins. Only its styling
                        // differs.
                        TronNeonText(
                            text = "We are updating the breakdown of your bill, so that every line adds up to the amount you owe. It will appear here in a moment.",
                            glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.22f),
                            color = com.example.ui.theme.TronTextSecondary,
                            style = TronType.body.copy(fontSize = AppTokens.Type.labelMd, textAlign = TextAlign.Center, lineHeight = 18.sp),
                            haloRadius = 5.dp
                        )
                    } else {
                        Text(
                            text = "We are updating the breakdown of your bill, so that every line adds up to the amount you owe. It will appear here in a moment.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }

        // Banners follow one convention: a message starting with ✅ is coloured as success
        // (primary), and any other message as an error. A null value hides both the banner and its
        // spacer. The primary banner is written by onCheckInTapped, which receives this holder.
        primaryBannerState.value?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = msg,
                color = if (msg.startsWith("✅")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }

        // The secondary banner is handed to both onPayTapped and onUpiTapped. Whichever flow
        // writes last decides what is shown here.
        secondaryBannerState.value?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = msg,
                color = if (msg.startsWith("✅")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(24.dp))

        // The check-in button appears only in the check-in case. Reading checkInBusyState here
        // makes the button recompose and disable itself as soon as the handler sets the flag.
        if (isDailyCheckIn) {
            val busyCheckIn = checkInBusyState.value
            val checkInButtonModifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .then(if (isLocked) Modifier.tronRadiantPlate(cornerRadius = 12.dp, fill = com.example.ui.theme.TronGold.copy(alpha = 0.14f), rail = com.example.ui.theme.TronGold, brightRail = com.example.ui.theme.TronGoldBright, opticError = com.example.ui.theme.TronRed) else Modifier)
            val checkInButtonShape = if (isLocked) TronCutShape(12.dp) else com.example.ui.theme.AppShape.card
            val checkInButtonBorder = if (isLocked) null else androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            val checkInButtonColors = if (isLocked) ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = com.example.ui.theme.TronGoldBright) else ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)
            // remember keeps one click lambda across recompositions while scope, context and
            // onRecheck stay equal. The lambda passes the busy flag and primary banner holders so
            // onCheckInTapped can update them. checkInButtonContent receives the RowScope via this
            // so it can lay out inside the button's row.
            Button(
                onClick = remember(scope, context, onRecheck) { { onCheckInTapped(scope, checkInBusyState, primaryBannerState, context, onRecheck) } },
                modifier = checkInButtonModifier,
                enabled = !busyCheckIn,
                shape = checkInButtonShape,
                colors = checkInButtonColors,
                border = checkInButtonBorder
            ) { checkInButtonContent(isLocked, checkInBusyState, this) }
            Spacer(Modifier.height(10.dp))
        }

        // The pay button is shown only when there is a positive amount. With dueAmount at 0.0,
        // only the portal and UPI actions remain.
        if (dueAmount > 0.0) {
            // Enabling needs display text for the amount and PaymentWall.mayStartPayment's
            // approval for the current pending reference. The button greys out whenever that
            // function returns false for the value in pendingRefState.
            val canPay = dueAmount > 0.0 && dueAmountText != null && PaymentWall.mayStartPayment(pendingRefState.value)
            val payButtonModifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .then(if (isLocked) Modifier.tronRadiantPlate(cornerRadius = 12.dp, fill = com.example.ui.theme.TronGold.copy(alpha = 0.14f), rail = com.example.ui.theme.TronGold, brightRail = com.example.ui.theme.TronGoldBright, opticError = com.example.ui.theme.TronRed) else Modifier)
            val payButtonShape = if (isLocked) TronCutShape(12.dp) else com.example.ui.theme.AppShape.card
            val payButtonBorder = if (isLocked) null else androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            val payButtonColors = if (isLocked) ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = com.example.ui.theme.TronGoldBright) else ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)
            // onPayTapped receives the amount, the pending-reference holder, the secondary banner,
            // the recheck callback and the payment ID holder. payButtonContent gets dueAmountText
            // and pendingRefState so its label can reflect the same state that drives canPay.
            Button(
                onClick = remember(context, dueAmount, scope, paymentIdState, onRecheck) { { onPayTapped(context, dueAmount, pendingRefState, scope, secondaryBannerState, onRecheck, paymentIdState) } },
                modifier = payButtonModifier,
                enabled = canPay,
                shape = payButtonShape,
                colors = payButtonColors,
                border = payButtonBorder
            ) { payButtonContent(isLocked, dueAmountText, pendingRefState, this) }

            // A 10dp gap is kept after the pay button to match the check-in button spacing.
            Spacer(Modifier.height(10.dp))
        }

        // The portal action is always shown, whatever the amount or check-in state. It uses a pill
        // shape in the plain skin, while the other buttons use card corners.
        val portalActionModifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .then(if (isLocked) Modifier.tronRadiantPlate(cornerRadius = 12.dp, fill = com.example.ui.theme.TronSurfaceVariant.copy(alpha = 0.85f), rail = com.example.ui.theme.TronGold, brightRail = com.example.ui.theme.TronGold.copy(alpha = 0.85f), opticError = com.example.ui.theme.TronRed) else Modifier)
        val portalActionShape = if (isLocked) TronCutShape(12.dp) else com.example.ui.theme.AppShape.pill
        val portalActionBorder = if (isLocked) null else androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        val portalActionColors = ButtonDefaults.outlinedButtonColors(contentColor = if (isLocked) com.example.ui.theme.TronGoldBright else MaterialTheme.colorScheme.primary)
        OutlinedButton(
            onClick = remember(context) {
                {
                    // The portal URL is read from AppConfig on every tap, not captured when the
                    // lambda is created.
                    val billingPortalUrl = AppConfig.getDedicatedPortalUrl(context)
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // handle the VIEW intent. The catch only logs it, so the user sees no banner
                    // or other feedback on that failure.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(billingPortalUrl))
                        // A non-Activity Context needs FLAG_ACTIVITY_NEW_TASK to start an
                        // activity. Setting it means the call works whichever Context the caller
                        // passes.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        com.example.util.SafeLog.w("OutstandingPaymentLockScreen", "Something in this part did not work", e)
                    }
                }
            },
            modifier = portalActionModifier,
            shape = portalActionShape,
            border = portalActionBorder,
            colors = portalActionColors
        ) {
            // The card icon is sized from AppTokens and tinted to match the button's content
            // colour in each skin.
            TronIcon(
                imageVector = Icons.Filled.CreditCard,
                contentDescription = "Web Portal",
                tint = if (isLocked) com.example.ui.theme.TronGoldBright else MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(AppTokens.Icon.sm)
            )
            Spacer(Modifier.width(8.dp))
            if (isLocked) {
                TronNeonText(
                    text = "OPEN WEB BILLING PORTAL",
                    glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.5f),
                    color = com.example.ui.theme.TronGoldBright,
                    style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 18.sp),
                    haloRadius = 7.dp
                )
            } else {
                Text(
                    text = "Open Web Billing Portal",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // The UPI action mirrors the portal button's styling, except for card-shaped corners in
        // the plain skin.
        val upiActionModifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .then(if (isLocked) Modifier.tronRadiantPlate(cornerRadius = 12.dp, fill = com.example.ui.theme.TronSurfaceVariant.copy(alpha = 0.85f), rail = com.example.ui.theme.TronGold, brightRail = com.example.ui.theme.TronGold.copy(alpha = 0.85f), opticError = com.example.ui.theme.TronRed) else Modifier)
        val upiActionShape = if (isLocked) TronCutShape(12.dp) else com.example.ui.theme.AppShape.card
        val upiActionBorder = if (isLocked) null else androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        val upiActionColors = ButtonDefaults.outlinedButtonColors(contentColor = if (isLocked) com.example.ui.theme.TronGoldBright else MaterialTheme.colorScheme.primary)

        // The UPI button has its own busy flag, separate from checkInBusyState. A running check-in
        // does not disable it, and a running UPI flow does not disable check-in.
        val upiActionEnabled = !busyState.value
        // onUpiTapped receives the busy flag to toggle, the shared secondary banner, the recheck
        // callback and the payment ID holder that the entry field below also writes.
        OutlinedButton(
            onClick = remember(scope, context, paymentIdState, onRecheck) {
                {
                    onUpiTapped(scope, busyState, secondaryBannerState, context, onRecheck, paymentIdState)
                }
            },
            enabled = upiActionEnabled,
            modifier = upiActionModifier,
            shape = upiActionShape,
            border = upiActionBorder,
            colors = upiActionColors
        ) { upiButtonContent(isLocked, busyState, this) }

        // An 8dp gap separates the UPI button from the payment-ID link or card.
        Spacer(Modifier.height(8.dp))
        // While the notice is not dismissed, only a link is shown. Tapping it sets the flag to
        // true and replaces the link with the entry card. Nothing here sets the flag back, so the
        // field stays open for as long as the caller keeps that state.
        if (!noticeDismissedState.value) {
            TextButton(onClick = remember(noticeDismissedState) { { noticeDismissedState.value = true } }) {
                if (isLocked) {
                    TronNeonText(
                        text = "PAID VIA UPI OR WEB? ENTER YOUR PAYMENT ID",
                        glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.45f),
                        color = com.example.ui.theme.TronGoldBright,
                        style = TronType.hudCaption.copy(fontSize = AppTokens.Type.labelSm, lineHeight = 15.sp),
                        haloRadius = 6.dp
                    )
                } else {
                    Text("Paid via UPI / Web? Enter Razorpay ID (pay_...)", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }
            }
        } else {
            // The entry card reuses the due card's skin pattern with 12dp corners. The 4dp top
            // padding sits outside the plate, so the plate starts 4dp below the previous spacer.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .then(if (isLocked) Modifier.tronRadiantPlate(cornerRadius = 12.dp, fill = com.example.ui.theme.TronSurface.copy(alpha = 0.94f), rail = com.example.ui.theme.TronGold, brightRail = com.example.ui.theme.TronGoldBright, opticError = com.example.ui.theme.TronRed) else Modifier),
                shape = if (isLocked) TronCutShape(12.dp) else com.example.ui.theme.AppShape.card,
                colors = CardDefaults.cardColors(containerColor = if (isLocked) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    if (isLocked) {
                        TronNeonText(
                            text = "ENTER YOUR PAYMENT ID OR UPI REFERENCE",
                            glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.45f),
                            color = com.example.ui.theme.TronGoldBright,
                            style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelSm, lineHeight = 15.sp),
                            haloRadius = 6.dp
                        )
                    } else {
                        Text(
                            text = "Enter Razorpay Payment ID or UPI Ref:",
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold
                            ),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // The field shows whatever paymentIdState holds, so the UPI flow can see an ID
                    // entered here and anything the handlers write to that holder.
                    val txTextValue = paymentIdState.value
                    // The HUD skin needs explicit field colours because its container is
                    // transparent over a dark plate. The plain skin uses the Material defaults
                    // unchanged.
                    val paymentFieldColors = if (isLocked) {
                        OutlinedTextFieldDefaults.colors(
                            focusedTextColor = com.example.ui.theme.TronText,
                            unfocusedTextColor = com.example.ui.theme.TronText,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            cursorColor = com.example.ui.theme.TronGoldBright,
                            focusedBorderColor = com.example.ui.theme.TronGoldBright,
                            unfocusedBorderColor = com.example.ui.theme.TronGold.copy(alpha = 0.55f)
                        )
                    } else {
                        OutlinedTextFieldDefaults.colors()
                    }
                    // Every edit is trimmed before it is stored. Leading and trailing spaces,
                    // including pasted ones, never reach paymentIdState, and a space typed at the
                    // end disappears immediately. singleLine stops a newline from being entered.
                    OutlinedTextField(
                        value = txTextValue,
                        onValueChange = remember(paymentIdState) { { value: String -> paymentIdState.value = value.trim() } },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("e.g. pay_Q8x9y7z or 4289XXXXXXXX", color = if (isLocked) com.example.ui.theme.TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) },
                        textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = TronLabelFontFamily),
                        colors = paymentFieldColors
                    )
                }
            }
        }

        // An 18dp gap separates the actions from the footer.
        Spacer(Modifier.height(18.dp))
        // The footer text is identical in both skins. Only the styling changes, with a dimmer
        // colour at reduced alpha in each.
        if (isLocked) {
            TronNeonText(
                text = "GST Tax Invoice will be emailed to your account upon settlement.\nContact support: billing@ringmark.example",
                glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.18f),
                color = com.example.ui.theme.TronTextSecondary.copy(alpha = 0.75f),
                style = TronType.hudCaption.copy(fontSize = AppTokens.Type.labelSm, textAlign = TextAlign.Center, lineHeight = 15.sp),
                haloRadius = 4.dp
            )
        } else {
            Text(
                text = "GST Tax Invoice will be emailed to your account upon settlement.\nContact support: billing@ringmark.example",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                lineHeight = 15.sp
            )
        }
    }
    // The overlay is added after the column, so the Box paints it on top of all content in the
    // locked skin.
    if (isLocked) {
        com.example.ui.components.TronHudOverlay(modifier = Modifier.fillMaxSize())
    }
    }
}
