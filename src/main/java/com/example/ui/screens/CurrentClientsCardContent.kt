/*
 * Renders the body of one client card from a BusinessContactEntity plus the precomputed balanceDue
 * and contractAmt, so the card never derives money figures itself. The layout runs top to bottom:
 * a header with the initial avatar, name, chips and edit/delete icons; a panel with address and
 * agreement; three money tiles; and a row of action buttons. Every user action leaves through a
 * caller-supplied callback, except the Balance button, which shows a Toast through the passed
 * Context. The function keeps no state of its own; its click lambdas are wrapped in remember,
 * keyed on what they capture, so recomposition reuses them until a key changes.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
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
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.example.data.model.BusinessContactEntity
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.CrmBlue
import com.example.ui.theme.GreenLight
import com.example.ui.theme.VideoActionOrange
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSurface
import com.example.ui.theme.fluid
import java.util.Locale

/**
 * Body of a client card in the current-clients tab.
 */
@Composable
internal fun ColumnScope.CurrentClientsCardContent(
    onCallerClick: (String, String) -> Unit,
    haptic: HapticFeedback,
    client: BusinessContactEntity,
    onEditContact: (BusinessContactEntity) -> Unit,
    onDeleteClient: ((BusinessContactEntity) -> Unit)?,
    balanceDue: Double,
    contractAmt: Double,
    onOpenDispatchDelivery: (BusinessContactEntity) -> Unit,
    context: Context,
    onDirectCall: (String) -> Unit,
) {
    // TRON theme: radiant plate behind the card content.
    val isTron = WhoCallerThemeStyle.isTron()
    val tronFrameModifier = if (isTron) {
        Modifier.tronRadiantPlate(10.dp, TronSurface.copy(alpha = 0.88f))
    } else Modifier
    // The frame modifier is applied before padding, so the plate covers the full card width and
    // the content sits 10.dp inside it; swapping the order would inset the plate as well.
    Column(modifier = Modifier.fillMaxWidth().then(tronFrameModifier).padding(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Tapping the avatar and tapping the name column run the same action: a long-press
            // haptic, then onCallerClick with the phone and name, in that order.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(CrmBlue)
                    .clickable(
                        onClick = remember(haptic, onCallerClick, client) {
                            { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onCallerClick(client.phone, client.name) }
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) yields an empty or whitespace string for a blank name or one starting
                // with a space, so ifBlank substitutes "C"; for example "alice" shows "A" and "
                // Bob" shows "C".
                Text(text = client.name.take(1).ifBlank { "C" }.uppercase(), color = Color.White, fontSize = AppTokens.Type.titleSm, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column whatever width is left after the 38.dp avatar, the
            // spacer and the icon buttons, so a long name ellipsizes instead of pushing the
            // buttons off the card.
            Column(modifier = Modifier.weight(1f)
                .clickable(
                    onClick = remember(haptic, onCallerClick, client) {
                        { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onCallerClick(client.phone, client.name) }
                    },
                )
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    pipelineConsoleText(
                        text = client.name.ifBlank { "Active Client" },
                        modifier = Modifier.weight(1f),
                        tronColor = TronGold,
                        style = LocalTextStyle.current.copy(fontSize = 13.5.sp.fluid(), fontWeight = FontWeight.Bold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        glowRadius = 10.dp,
                    )
                    Spacer(Modifier.width(6.dp))
                    Surface(shape = pipelinePanelShape(AppShape.chip, 8.dp), color = CrmBlue) {
                        Text("CAR", color = Color.White, fontSize = AppTokens.Type.micro, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                    Spacer(Modifier.width(4.dp))
                    Surface(shape = pipelinePanelShape(AppShape.chip, 8.dp), color = MaterialTheme.colorScheme.surfaceVariant, border = BorderStroke(1.dp, pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant))) {
                        // Branches are tried in order and the first match wins, with every
                        // comparison ignoring case. So accountStatus or status "Completed" shows
                        // "COMPLETED" even when a "Deal Made" value is also present, and anything
                        // unmatched, such as an "Active" account, shows "ACTIVE".
                        Text(text = when {
                            client.accountStatus.equals("Completed", true) || client.status.equals("Completed", true) -> "COMPLETED"
                            client.accountStatus.equals("Deal Made", true) || client.status.equals("Deal Made", true) -> "DEAL MADE!"
                            else -> "ACTIVE"
                        }, color = when {
                            client.status.equals("Completed", true) -> GreenLight
                            client.status.equals("Deal Made", true) -> VideoActionOrange
                            else -> MaterialTheme.colorScheme.primary
                        }, fontSize = AppTokens.Type.micro, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                }
                // The phone number appears in this header only together with a non-blank company;
                // without a company the whole second line is omitted.
                if (client.company.isNotBlank()) {
                    Text(text = "${client.company} • ${client.phone}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // sizeIn sets a 48.dp minimum before size is applied, so if
                // AppTokens.Button.iconSize is smaller the button is held at 48.dp as a touch
                // target.
                IconButton(onClick = remember(onEditContact, client) { { onEditContact(client) } }, modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).size(AppTokens.Button.iconSize)) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit", tint = CrmBlue, modifier = Modifier.size(AppTokens.Icon.md))
                }
                // The delete icon exists only when a delete callback is supplied, so callers hide
                // deletion by passing null.
                if (onDeleteClient != null) {
                    IconButton(onClick = remember(onDeleteClient, client) { { onDeleteClient(client) } }, modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).size(AppTokens.Button.iconSize)) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete", tint = VideoActionOrange, modifier = Modifier.size(AppTokens.Icon.md))
                    }
                }
            }
        }
        Spacer(Modifier.height(5.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = pipelinePanelShape(AppShape.chip, 8.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant)),
        ) {
            Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Takes the first service address whose fullAddress is non-blank and prefixes it
                // with "Svc: ". Only when none qualifies does it fall back to client.address with
                // "Address: ", and it is null when both are blank. For example, service addresses
                // ["", "12 Oak St"] give "Svc: 12 Oak St".
                val primaryAddress = client.serviceAddresses.firstNotNullOfOrNull { it.fullAddress.takeIf { value -> value.isNotBlank() }?.let { "Svc: $it" } } ?: client.address.takeIf { it.isNotBlank() }?.let { "Address: $it" }
                // A null result hides the whole address row, icon included, rather than showing an
                // empty line.
                if (!primaryAddress.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.LocationOn, contentDescription = "Address", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(AppTokens.Icon.xs))
                        Spacer(Modifier.width(4.dp))
                        Text(primaryAddress, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelSm, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                    }
                }
                Surface(shape = AppShape.chip, color = GreenLight.copy(alpha = 0.1f), border = BorderStroke(1.dp, GreenLight.copy(alpha = 0.25f))) {
                    Row(modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Assignment, contentDescription = "Agreement", tint = GreenLight, modifier = Modifier.size(AppTokens.Icon.sm))
                        Spacer(Modifier.width(4.dp))
                        // Matching ignores case, so "custom schedule" is shown normalized as
                        // "Custom Schedule". A blank value and "No Formal Written" both read "No
                        // Formal Written Agreement", and any other text is shown as stored.
                        val txt = when {
                            client.paymentTerms.equals("Custom Schedule", true) -> "Custom Schedule"
                            client.paymentTerms.equals("No Formal Written", true) || client.paymentTerms.isBlank() -> "No Formal Written Agreement"
                            else -> client.paymentTerms
                        }
                        Column {
                            Text(txt, color = GreenLight, fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.labelMd, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            // The schedule line needs both the custom-schedule terms and a
                            // non-null repeating amount; with terms alone only the heading shows.
                            if (client.paymentTerms.equals("Custom Schedule", true) && client.repeatingPaymentAmount != null) {
                                // The first "$" is a literal dollar sign before the template. The
                                // amount is printed with its own toString, not the two-decimal
                                // format used below, so 250.0 every 30 days reads "$250.0 / 30
                                // days".
                                Text("$${client.repeatingPaymentAmount} / ${client.repeatingPaymentIntervalDays} days", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(5.dp))
        // Three tiles of equal weight split the row width evenly; Alignment.Top keeps them aligned
        // at the top if one wraps taller.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            Surface(modifier = Modifier.weight(1f), shape = pipelinePanelShape(AppShape.chip, 8.dp), color = GreenLight.copy(alpha = 0.08f), border = BorderStroke(1.dp, pipelineConsoleEdge(GreenLight.copy(alpha = 0.25f)))) {
                Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.Center) {
                    Text("Contract Amount", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.micro)
                    // Locale.US fixes the decimal point regardless of device locale, and "%.2f"
                    // rounds to cents without grouping, so 1234.5 shows "$1234.50".
                    Text("$${String.format(Locale.US, "%.2f", contractAmt)}", color = GreenLight, fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.labelLg)
                }
            }
            Surface(modifier = Modifier.weight(1f), shape = pipelinePanelShape(AppShape.chip, 8.dp), color = CrmBlue.copy(alpha = 0.08f), border = BorderStroke(1.dp, pipelineConsoleEdge(CrmBlue.copy(alpha = 0.25f)))) {
                Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.Center) {
                    Text("Payment Terms", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.micro)
                    // This tile shows "None" for blank terms, while the agreement panel above
                    // shows "No Formal Written Agreement" for the same blank value.
                    Text(client.paymentTerms.ifBlank { "None" }, color = CrmBlue, fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.labelLg, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // Only a strictly positive balance turns the tile orange; zero or a negative balance
            // is shown in green, with background and border both at reduced alpha of the chosen
            // colour.
            Surface(modifier = Modifier.weight(1f), shape = pipelinePanelShape(AppShape.chip, 8.dp), color = (if (balanceDue > 0) VideoActionOrange else GreenLight).copy(alpha = 0.08f), border = BorderStroke(1.dp, pipelineConsoleEdge((if (balanceDue > 0) VideoActionOrange else GreenLight).copy(alpha = 0.25f)))) {
                Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.Center) {
                    Text("Balance Due", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.micro)
                    // The value is formatted like the contract amount, so a negative balance such
                    // as -20 reads "$-20.00".
                    Text("$${String.format(Locale.US, "%.2f", balanceDue)}", color = if (balanceDue > 0) VideoActionOrange else GreenLight, fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.labelLg)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weights 1.1, 1.0 and 0.8 sum to 2.9, so the three buttons get about 38%, 34% and 28%
            // of the width left after the two 5.dp gaps.
            Button(
                onClick = remember(onOpenDispatchDelivery, client) { { onOpenDispatchDelivery(client) } },
                modifier = Modifier.weight(1.1f).height(AppTokens.Button.height),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VideoActionOrange),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
            ) {
                Icon(Icons.Default.Timer, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.sm))
                Spacer(Modifier.width(2.dp))
                Text("Dispatch", fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.labelSm, maxLines = 1)
            }
            Button(
                onClick = remember(client, balanceDue, context) {
                    {
                        // With balance 42.5 the toast reads "Acme: $42.50 due"; at zero or below
                        // it reads "Acme: paid in full".
                        val message = if (balanceDue > 0) {
                            "${client.name}: $${String.format(Locale.US, "%.2f", balanceDue)} due"
                        } else {
                            "${client.name}: paid in full"
                        }
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.weight(1.0f).height(AppTokens.Button.height),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
            ) {
                Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.sm))
                Spacer(Modifier.width(2.dp))
                Text("Balance", fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.labelSm, maxLines = 1)
            }
            OutlinedButton(
                onClick = remember(onDirectCall, client) {
                    { client.phone.takeIf(String::isNotBlank)?.let(onDirectCall) ?: Unit }
                },
                modifier = Modifier.weight(0.8f).height(AppTokens.Button.height),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
            ) {
                Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.sm))
                Spacer(Modifier.width(2.dp))
                // The label is fixed text, and the tap sends only the client's phone number
                // through onDirectCall.
                Text("Twilio", fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.labelSm, maxLines = 1)
            }
        }
    }
}
