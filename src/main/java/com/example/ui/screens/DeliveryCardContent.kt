/*
 * Renders the body of one delivery card inside a Column. The two flags pick the card's state, with
 * isApproved taking priority over isFailed and neither flag meaning the pending state. That state
 * sets the status pill, the strip under the contact line and which buttons appear. All inputs
 * arrive through the constructor, so Content only reads values, writes the chosen delivery into
 * one of three MutableState holders, or passes the delivery or its phone to a callback. The email
 * and dial buttons instead build Intents and start them through the given Context. Because Content
 * extends ColumnScope, it can only be called inside a Column's content lambda.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoMode
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.HighlightOff
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import com.example.data.model.BusinessContactEntity
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.BlueLight
import com.example.ui.theme.DangerLight
import com.example.ui.theme.fluid
import com.example.ui.theme.GreenLight
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.TronSurface
import com.example.ui.theme.VideoActionOrange

/**
 * Every value is fixed when the object is built, so a change to the delivery or its flags needs a
 * new instance before the card redraws differently. fulfilledAmt and amcFee are Doubles but are
 * always shown through toInt(), which drops the fraction: 1499.99 is shown as ₹1499.
 * cardBorderColor tints the status pill, the avatar circle and, for cards that are not approved,
 * the amount.
 */
/**
 * Whether a delivery is a courier shipment or a site visit: one dispatched with a docket number
 * is a shipment, one without is a visit.
 */
private val BusinessContactEntity.kind: String get() = if (deliveryDocketNo.isBlank()) "visit" else "shipment"

internal class DeliveryCardContent(
    private val isApproved: Boolean,
    private val delivery: BusinessContactEntity,
    private val isFailed: Boolean,
    private val cardBorderColor: Color,
    private val onEditContact: (BusinessContactEntity) -> Unit,
    private val onDeleteDelivery: ((BusinessContactEntity) -> Unit)?,
    private val onCallerClick: (number: String, name: String) -> Unit,
    private val haptic: HapticFeedback,
    private val fulfilledAmt: Double,
    private val amcFee: Double,
    private val context: Context,
    private val onStartNewLead: (BusinessContactEntity) -> Unit,
    private val onDirectCall: (number: String) -> Unit,
    private val amcDialogContact: MutableState<BusinessContactEntity?>,
    private val approveDialogContact: MutableState<BusinessContactEntity?>,
    private val failDialogContact: MutableState<BusinessContactEntity?>,
) {
    /**
     * Lays out five parts top to bottom in a fixed order: the header, the client row, the phone
     * and address strip, the status strip and the action row. Each part reads the same isApproved
     * and isFailed precedence.
     */
    @Composable
    fun ColumnScope.Content() {
// valutacionColor holds the same value as cardBorderColor, and the two names are used
// interchangeably below for the avatar and amount tint.
val valutacionColor = cardBorderColor
 // The theme check runs on every composition. The plate modifier comes before padding, so the
 // plate covers the full width including the 10dp inset, while the children sit inside the inset.
 Column(
modifier = Modifier
    .fillMaxWidth()
    .then(
        if (WhoCallerThemeStyle.isTron())
            Modifier.tronRadiantPlate(10.dp, TronSurface.copy(alpha = 0.88f))
        else Modifier,
    )
    .padding(10.dp),
 verticalArrangement = Arrangement.Top,
 horizontalAlignment = Alignment.Start,
 ) {
 // SpaceBetween pushes the pills to the left edge and the timestamp and icon buttons to the right,
 // leaving any free width between them.
 Row(
 modifier = Modifier.fillMaxWidth(),
 horizontalArrangement = Arrangement.SpaceBetween,
 verticalAlignment = Alignment.CenterVertically,
 ) {
 Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
 // The status pill fills with cardBorderColor at 12% alpha and draws its border at 35%, so its
 // tint always follows whatever color the caller passed.
 Surface(
 shape = RoundedCornerShape(5.dp),
 color = cardBorderColor.copy(alpha = 0.12f),
 border = BorderStroke(1.dp, pipelineConsoleEdge(cardBorderColor.copy(alpha = 0.35f))),
 ) {
 Row(
 modifier = Modifier.padding(horizontal = AppTokens.Spacing.xs, vertical = 2.dp),
 verticalAlignment = Alignment.CenterVertically,
 ) {
 // The chained ifs give approval priority: with both isApproved and isFailed true, the pill shows
 // the Verified icon, and the text below reads "Approved".
 Icon(
 imageVector = if (isApproved) Icons.Default.Verified else if (isFailed) Icons.Default.ReportProblem else Icons.Default.LocalShipping,
 contentDescription = null,
 tint = cardBorderColor,
 modifier = Modifier.size(12.dp),
 )
 Spacer(modifier = Modifier.width(AppTokens.Spacing.xs))
 Text(
 text = if (isApproved) "Approved" else if (isFailed) "Failed" else "Settlement Pending",
 color = cardBorderColor,
 style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold, fontSize = AppTokens.Type.labelSm),
 )
 }
 }
 Surface(
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 color = MaterialTheme.colorScheme.surfaceVariant,
 border = BorderStroke(1.dp, pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant)),
 ) {
 Row(
 modifier = Modifier.padding(horizontal = AppTokens.Spacing.xs, vertical = 2.dp),
 verticalAlignment = Alignment.CenterVertically,
 ) {
  // The comparison is an exact, case-sensitive match on "visit". Any other value, including blank
  // or "Visit", falls through to the shipment icon, the SHIPMENT label and the tertiary color.
  val kindIcon = if (delivery.kind == "visit") Icons.Default.DirectionsBike else Icons.Default.LocalShipping
  val kindLabel = if (delivery.kind == "visit") "VISIT" else "SHIPMENT"
  val kindColor = if (delivery.kind == "visit") MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.tertiary
 Icon(
  imageVector = kindIcon,
  contentDescription = null,
  tint = kindColor,
 modifier = Modifier.size(12.dp),
 )
 Spacer(modifier = Modifier.width(AppTokens.Spacing.xxs))
 Text(
  text = kindLabel,
 color = kindColor,
 style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.micro),
 )
 }
 }
 }
 Row(verticalAlignment = Alignment.CenterVertically) {
 // The delivered timestamp is passed unchanged to formatTimestamp, and its result is shown as
 // outline-colored small text.
 Text(
 text = if (delivery.deliveredTimestamp > 0L) java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.getDefault()).format(java.util.Date(delivery.deliveredTimestamp)) else "Not delivered yet",
 color = MaterialTheme.colorScheme.outline,
 fontSize = AppTokens.Type.labelSm,
 )
 Spacer(modifier = Modifier.width(4.dp))
 // Tapping Settings hands the whole delivery to onEditContact. The Update/Reschedule button on
 // failed cards calls the same callback.
 IconButton(
 onClick = { onEditContact(delivery) },
 modifier = Modifier.size(28.dp),
 ) {
 Icon(Icons.Default.Settings, contentDescription = "Settings", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
 }
 // A null onDeleteDelivery removes the delete button entirely rather than disabling it. Because
 // the property is a private val, Kotlin smart-casts it to non-null inside this block, so it can
 // be called directly.
 if (onDeleteDelivery != null) {
 IconButton(
 onClick = { onDeleteDelivery(delivery) },
 modifier = Modifier.size(28.dp),
 ) {
 Icon(Icons.Default.Delete, contentDescription = "Delete", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
 }
 }
 }
 }
 Spacer(modifier = Modifier.height(5.dp))
 
 // Client & Badges row
 Row(
 modifier = Modifier.fillMaxWidth(),
 horizontalArrangement = Arrangement.Start,
 verticalAlignment = Alignment.CenterVertically,
 ) {
 // The avatar and the name column beside it share one click action: a long-press haptic, then
 // onCallerClick with the phone and name in that order.
 Box(
 contentAlignment = Alignment.Center,
 modifier = Modifier
                                            .size(36.dp)
                                            .clip(CircleShape)
                                            .background(valutacionColor)
                                            .clickable {
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                onCallerClick(delivery.phone, delivery.name)
                                            },
 ) {
 // take(1) of an empty name gives "", and a name starting with a space gives " "; both are blank,
 // so the initial falls back to "D". "asha" becomes "A".
 Text(
 text = delivery.name.take(1).ifBlank { "D" }.uppercase(),
 color = Color.White,
 fontWeight = FontWeight.Bold,
 fontSize = AppTokens.Type.bodyLg,
 )
 }
 Spacer(modifier = Modifier.width(10.dp))
 // weight(1f) gives this column all the width left after the 36dp avatar, the 10dp spacer and the
 // amount text, so the amount stays pinned to the right edge.
 Column(
 modifier = Modifier.weight(1f).clickable {
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                onCallerClick(delivery.phone, delivery.name)
                                            },
 verticalArrangement = Arrangement.Top,
 horizontalAlignment = Alignment.Start,
 ) {
 Row(
 modifier = Modifier.fillMaxWidth(),
 horizontalArrangement = Arrangement.Start,
 verticalAlignment = Alignment.CenterVertically,
 ) {
                                    // weight(1f, fill = false) lets a long name shrink and end in
                                    // an ellipsis so the AMC badge keeps its room. A short name
                                    // keeps its natural width, so the badge sits right after it.
                                    Text(
                                        text = delivery.name.ifBlank { "Client" },
                                        fontSize = 13.5.sp.fluid(),
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f, fill = false)
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
 // Badges
 if (isApproved && delivery.isAmcClient) {
 Surface(
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 color = IndigoLight,
 ) {
 Text(
 text = "AMC",
 modifier = Modifier.padding(horizontal = AppTokens.Spacing.xs, vertical = 1.dp),
 style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold, fontSize = AppTokens.Type.micro),
 color = Color.White,
 )
 }
 }
 }
 // The company line appears only when company is not blank, and it repeats the phone after a
 // bullet. Without a company, the phone appears only in the strip below.
 if (delivery.company.isNotBlank()) {
 Text(
 text = "${delivery.company} • ${delivery.phone}",
 fontSize = AppTokens.Type.labelMd,
 color = MaterialTheme.colorScheme.onSurfaceVariant,
 maxLines = 1,
 overflow = TextOverflow.Ellipsis,
 )
 }
 }
 
 // Right side: amount
 Text(
 text = "₹${fulfilledAmt.toInt()}",
 color = if (isApproved) GreenLight else valutacionColor,
 fontWeight = FontWeight.ExtraBold,
 fontSize = AppTokens.Type.bodyLg
 )
 }
 Spacer(modifier = Modifier.height(5.dp))
 
 // Contact & Address row
 Surface(
 modifier = Modifier.fillMaxWidth(),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 color = MaterialTheme.colorScheme.surface,
 border = BorderStroke(1.dp, pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant)),
 ) {
 // The phone text takes weight 1 and the address weight 1.5, so they split the leftover width 2:3.
 // With 200dp left, the phone gets 80dp and the address 120dp, and each ellipsizes on a single
 // line within its share.
 Row(
 modifier = Modifier.padding(horizontal = AppTokens.Spacing.xs, vertical = 2.dp),
 verticalAlignment = Alignment.CenterVertically,
 ) {
 Icon(Icons.Default.Phone, contentDescription = null, tint = MaterialTheme.colorScheme.outline, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(AppTokens.Spacing.xxs))
 Text(
 text = delivery.phone,
 style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold, fontSize = AppTokens.Type.labelMd),
 maxLines = 1,
 softWrap = false,
 overflow = TextOverflow.Ellipsis,
 modifier = Modifier.weight(1f),
 )
 Spacer(modifier = Modifier.width(AppTokens.Spacing.xxs))
 Icon(Icons.Default.Map, contentDescription = null, tint = MaterialTheme.colorScheme.outline, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(2.dp))
 // A blank address, including one made only of spaces, is replaced with "No Address" so the map
 // icon never stands next to empty text.
 Text(
 text = if (delivery.deliveryNotes.isNotBlank()) delivery.deliveryNotes else "No Address",
 fontSize = AppTokens.Type.labelSm,
 color = MaterialTheme.colorScheme.onSurfaceVariant,
 maxLines = 1,
 softWrap = false,
 overflow = TextOverflow.Ellipsis,
 modifier = Modifier.weight(1.5f),
 )
 }
 }
 Spacer(modifier = Modifier.height(4.dp))
 
 // This first branch needs both flags to match, and its text truncates the fee: an amcFee of 499.0
 // with an amcServiceFrequencyHours of 720 reads "AMC ACTIVE: ₹499/serv @ 720h cycles".
 if (isApproved && delivery.isAmcClient) {
 Surface(
 modifier = Modifier.fillMaxWidth(),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 color = IndigoLight.copy(alpha = 0.08f),
 border = BorderStroke(1.dp, pipelineConsoleEdge(IndigoLight.copy(alpha = 0.25f))),
 ) {
 Row(
 modifier = Modifier.padding(horizontal = AppTokens.Spacing.xs, vertical = 2.dp),
 verticalAlignment = Alignment.CenterVertically,
 ) {
 Icon(Icons.Default.Verified, contentDescription = null, tint = IndigoLight, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(AppTokens.Spacing.xs))
 Text(
 text = "AMC ACTIVE: ₹${amcFee.toInt()}/serv @ ${delivery.amcServiceTerms.ifBlank { "annual" }} cycles",
 style = MaterialTheme.typography.labelMedium,
 color = IndigoLight,
 )
 }
 }
 } else if (!isApproved && isFailed) {
 // Reached only when the delivery is not approved and isFailed is true. It uses DangerLight
 // at the same 8% fill and 25% border alphas as the other strips.
 Surface(
 modifier = Modifier.fillMaxWidth(),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 color = DangerLight.copy(alpha = 0.08f),
 border = BorderStroke(1.dp, pipelineConsoleEdge(DangerLight.copy(alpha = 0.25f))),
 ) {
 Row(
 modifier = Modifier.padding(horizontal = AppTokens.Spacing.xs, vertical = 2.dp),
 verticalAlignment = Alignment.CenterVertically,
 ) {
 Icon(Icons.Default.ReportProblem, contentDescription = null, tint = DangerLight, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(AppTokens.Spacing.xs))
 Text(
 text = "DELIVERY FAILED",
 style = MaterialTheme.typography.labelMedium,
 color = DangerLight,
 )
 }
 }
 } else if (!isApproved) {
 // Shown only in the pending state, with neither flag set. It uses the same alpha pattern in
 // VideoActionOrange with the timer icon.
 Surface(
 modifier = Modifier.fillMaxWidth(),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 color = VideoActionOrange.copy(alpha = 0.08f),
 border = BorderStroke(1.dp, pipelineConsoleEdge(VideoActionOrange.copy(alpha = 0.25f))),
 ) {
 Row(
 modifier = Modifier.padding(horizontal = AppTokens.Spacing.xs, vertical = 2.dp),
 verticalAlignment = Alignment.CenterVertically,
 ) {
 Icon(Icons.Default.Timer, contentDescription = null, tint = VideoActionOrange, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(AppTokens.Spacing.xs))
 Text(
 text = "AWAITING CLIENT REVIEW",
 style = MaterialTheme.typography.labelMedium,
 color = VideoActionOrange,
 )
 }
 }
 }
 
 Spacer(modifier = Modifier.height(6.dp))
 // The buttons share the row by their weights after the 4dp gaps. In the approved state, the
 // weights are 1, 1.1, 1 and the outlined button's 0.75, which sum to 3.85, so Email Receipt gets
 // about 29% of the free width.
 Row(
 modifier = Modifier.fillMaxWidth(),
 horizontalArrangement = Arrangement.spacedBy(4.dp),
 verticalAlignment = Alignment.CenterVertically,
 ) {
 if (isApproved) {
 // Clicking only writes the delivery into amcDialogContact. The card takes no further action, and
 // anything observing that state reacts to the change.
 Button(
 onClick = {
 amcDialogContact.value = delivery
 },
 modifier = Modifier
 .weight(1f)
 .height(AppTokens.Button.height),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 colors = ButtonDefaults.buttonColors(containerColor = IndigoLight),
 contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
 ) {
 Text("Enroll AMC", style = MaterialTheme.typography.labelSmall, fontSize = AppTokens.Type.micro, maxLines = 1)
 }
 
 // The receipt body is built when the button is clicked, not during composition. For a non-AMC
 // client the inner expression yields an empty string, leaving that template line empty, and
 // trim() then removes only the whitespace at the outer ends.
 Button(
 onClick = {
 val receiptBody = """
 Hello ${delivery.name.ifBlank { "Client" }},
 Your service has been approved successfully. 
 Amount settled: ₹${fulfilledAmt.toInt()}.
 ${if (delivery.isAmcClient) "This case has been registered for preventive AMC checking plan (₹${amcFee.toInt()}/serv, ${delivery.amcServiceTerms.ifBlank { "annual" }})." else ""}
 Thank you for choosing WhoCaller Pro!
 """.trim()
                            val receiptIntent = Intent(Intent.ACTION_SENDTO).apply {
                                // ACTION_SENDTO with a mailto URI limits the chooser to apps that
                                // handle email. A blank email falls back to the fixed address in
                                // the string, and the subject and body travel as standard extras.
                                data = "mailto:${delivery.email.ifBlank { "client@example.com" }}".toUri()
                                putExtra(Intent.EXTRA_SUBJECT, "Service Settled & Approved")
                                putExtra(Intent.EXTRA_TEXT, receiptBody)
                            }
 try {
 // startActivity throws when no installed app handles the Intent. The catch block swallows any
 // Exception, so the tap then simply does nothing.
 context.startActivity(receiptIntent)
 } catch (E: Exception) {}
 },
 modifier = Modifier
 .weight(1.1f)
 .height(AppTokens.Button.height),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
 contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
 ) {
 Text("Email Receipt", style = MaterialTheme.typography.labelSmall, fontSize = AppTokens.Type.micro, maxLines = 1)
 }
 
 Button(
 onClick = {
 onStartNewLead(delivery)
 },
 modifier = Modifier
 .weight(1f)
 .height(AppTokens.Button.height),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 colors = ButtonDefaults.buttonColors(containerColor = BlueLight),
 contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
 ) {
  // The label comes from CasePhrases.next, keyed by delivery.kind and CTA_NEW_LEAD, rather than a
  // fixed string, so its text depends on what that call returns for this kind.
  Text(if (delivery.kind == "visit") "New visit lead" else "New lead", style = MaterialTheme.typography.labelSmall, fontSize = AppTokens.Type.micro, maxLines = 1)
 }
 } else if (isFailed) {
 // On failed cards this button reuses onEditContact, the same callback as the Settings icon in the
 // header.
 Button(
 onClick = { onEditContact(delivery) },
 modifier = Modifier
 .weight(1.2f)
 .height(AppTokens.Button.height),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 colors = ButtonDefaults.buttonColors(containerColor = VideoActionOrange),
 contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
 ) {
 Icon(Icons.Default.AutoMode, contentDescription = null, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(2.dp))
 Text("Update/Reschedule", style = MaterialTheme.typography.labelSmall, fontSize = AppTokens.Type.micro, maxLines = 1)
 }
 
 // ACTION_DIAL with a tel URI opens the dialer with the number filled in but does not place the
 // call. The phone is inserted unchanged, and any launch failure is swallowed the same way as for
 // the email Intent.
 Button(
 onClick = {
 val dialIntent = Intent(Intent.ACTION_DIAL).apply {
 data = "tel:${delivery.phone}".toUri()
 }
 try { context.startActivity(dialIntent) } catch (E: Exception) {}
 },
 modifier = Modifier
 .weight(1f)
 .height(AppTokens.Button.height),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
 contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
 ) {
 Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(2.dp))
 Text("Re-Dispatch", style = MaterialTheme.typography.labelSmall, fontSize = AppTokens.Type.micro, maxLines = 1)
 }
 } else {
 // Like Enroll AMC, Approve only stores the delivery in approveDialogContact, and whatever reads
 // that state handles the approval. Fail below does the same with failDialogContact.
 Button(
 onClick = {
 approveDialogContact.value = delivery
 },
 modifier = Modifier
 .weight(1.2f)
 .height(AppTokens.Button.height),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
 contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
 ) {
 Icon(Icons.Default.Done, contentDescription = null, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(2.dp))
 Text("Approve", style = MaterialTheme.typography.labelSmall, fontSize = AppTokens.Type.micro, maxLines = 1)
 }
 
 Button(
 onClick = {
 failDialogContact.value = delivery
 },
 modifier = Modifier
 .weight(0.9f)
 .height(AppTokens.Button.height),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 colors = ButtonDefaults.buttonColors(containerColor = DangerLight),
 contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
 ) {
 Icon(Icons.Default.HighlightOff, contentDescription = null, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(2.dp))
 Text("Fail", style = MaterialTheme.typography.labelSmall, fontSize = AppTokens.Type.micro, maxLines = 1)
 }
 
 // This builds the same dial Intent as Re-Dispatch. In the pending state the weights are 1.2, 0.9,
 // 0.9 and 0.75, which sum to 3.75, so Approve gets 32% of the free width.
 Button(
 onClick = {
 val dialIntent = Intent(Intent.ACTION_DIAL).apply {
 data = "tel:${delivery.phone}".toUri()
 }
 try { context.startActivity(dialIntent) } catch (E: Exception) {}
 },
 modifier = Modifier
 .weight(0.9f)
 .height(AppTokens.Button.height),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
 contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
 ) {
 Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(2.dp))
 Text("Call", style = MaterialTheme.typography.labelSmall, fontSize = AppTokens.Type.micro, maxLines = 1)
 }
 }
 
 // This button is drawn in every state, after the branch above. Unlike Call and Re-Dispatch, it
 // builds no Intent and only hands the raw phone to onDirectCall. It also uses 3dp horizontal
 // padding instead of 4dp to fit its smaller 0.75 weight.
 OutlinedButton(
 onClick = {
 onDirectCall(delivery.phone)
 },
 modifier = Modifier
 .weight(0.75f)
 .height(AppTokens.Button.height),
 shape = pipelinePanelShape(AppShape.chip, 8.dp),
 contentPadding = PaddingValues(horizontal = 3.dp, vertical = 2.dp),
 ) {
 Icon(Icons.Default.PhoneInTalk, contentDescription = null, modifier = Modifier.size(12.dp))
 Spacer(modifier = Modifier.width(2.dp))
 Text("Inst. Dial", style = MaterialTheme.typography.labelSmall, fontSize = AppTokens.Type.micro, maxLines = 1)
 }
 }
 }
    }
}
