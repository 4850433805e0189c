/*
 * Two dialogs for paid usage. SetAlertAmountDialog keeps the alert amount as editable text, offers
 * quick picks derived from the hard cap, and on Save parses that text and reports a positive value
 * through onSaveAlert before calling close. PayAsYouGoConsentDialog shows a caller-supplied title,
 * rate and description above fixed usage terms, and reports Confirm through onConfirm. Both build
 * close from rememberAutoDismissSignal with 2000L and onDismiss, and render through
 * TronConsoleAlertDialog. formatRupee supplies the two-decimal text used for display, for the
 * quick-pick buttons and for comparing against the field's text.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.GreenLight
import java.util.Locale

private fun formatRupee(amount: Double): String = String.format(Locale.US, "%.2f", amount)

@Composable
fun SetAlertAmountDialog(
    alertAmount: Double,
    hardCap: Double,
    onDismiss: () -> Unit,
    onSaveAlert: (Double) -> Unit
) {
    // Held as text, not a number, so partial input such as "12." survives recomposition. A zero or
    // negative starting alert leaves the field empty so the placeholder shows.
    var amountText by remember { mutableStateOf(if (alertAmount > 0) formatRupee(alertAmount) else "") }
    // Keyed on hardCap, so the picks are rebuilt only when the cap changes. A non-positive cap
    // gives an empty list, which hides the whole quick-amounts block.
    val quickAmounts = remember(hardCap) {
        // Quarter, half and full cap, each rounded to paise; a cap of 400.0 gives 100.0, 200.0 and
        // 400.0. distinct drops picks that round to the same value, so the row can have fewer than
        // three buttons.
        if (hardCap > 0) listOf(0.25, 0.5, 1.0).map { it * hardCap }
            .map { (Math.round(it * 100.0) / 100.0) }
            .distinct()
        else emptyList()
    }
    // Once the user edits the amount, the dialog no longer dismisses itself.
    var edited by remember { mutableStateOf(false) }

    // The first argument follows edited, so it changes once any quick pick or keystroke sets
    // edited.
    val close = rememberAutoDismissSignal(!edited, 2000L, onDismiss)
    // Save, Cancel and the dismiss request all route through the same close callback.
    TronConsoleAlertDialog(
        onDismissRequest = close,
        confirmButton = {
            Button(
                onClick = {
                    val newAlert = amountText.toDoubleOrNull() ?: alertAmount
                    if (newAlert > 0) onSaveAlert(newAlert)
                    close()
                },
                shape = AppShape.chip,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD97706)),
            ) { Text("Save", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = close) {
                // An unparsable or empty field falls back to alertAmount. If that is also not
                // positive, onSaveAlert is skipped but close still runs.
                Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        title = { Text("Spend alert", fontWeight = FontWeight.Bold) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // The hard cap is shown with the same two-decimal formatting as the picks.
                Text(
                    text = "Specify the spend amount in ₹ at which WhoCaller alerts you before your hard usage cap (₹${formatRupee(hardCap)}) is reached.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelMd,
                    lineHeight = 16.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Shown only when the cap produced at least one pick.
                if (quickAmounts.isNotEmpty()) {
                    Text("Quick amounts", color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A pick sets edited and overwrites the field with the formatted amount.
                        // The highlight compares strings, so typed "100" does not light up the
                        // 100.00 button; only "100.00" does.
                        quickAmounts.take(3).forEach { amt ->
                            OutlinedButton(
                                onClick = {
                                    edited = true
                                    amountText = formatRupee(amt)
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp),
                                shape = AppShape.pill,
                                border = BorderStroke(
                                    1.dp,
                                    if (amountText == formatRupee(amt)) Color(0xFFD97706) else MaterialTheme.colorScheme.outlineVariant,
                                ),
                            ) {
                                // maxLines = 1 keeps the weighted, equal-width buttons at one
                                // height even for long amounts.
                                Text("₹${formatRupee(amt)}", color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp, maxLines = 1)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
                // Every keystroke sets edited. The filter strips anything but digits and dots, so
                // "1,200.5" becomes "1200.5". Several dots are still accepted and simply fail to
                // parse on Save.
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { v ->
                        edited = true
                        amountText = v.filter { it.isDigit() || it == '.' }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Amount (₹)") },
                    placeholder = { Text(if (alertAmount > 0) formatRupee(alertAmount) else "Type an amount") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                        focusedBorderColor = Color(0xFFD97706),
                        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                        focusedLabelColor = Color(0xFFD97706),
                        unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        consoleLabel = "ALERT THRESHOLD",
    )
}

/**
 * Confirmation dialog for a Pay-As-You-Go paid feature. The user is shown the rate and
 * the usage terms before switching the feature on.
 */
@Composable
fun PayAsYouGoConsentDialog(
    featureTitle: String,
    rateText: String,
    description: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The first argument is a constant false here, unlike the alert dialog, which passes !edited.
    val close = rememberAutoDismissSignal(false, 2000L, onDismiss)
    // Confirm calls only onConfirm, not close or onDismiss, so closing the dialog after confirming
    // is left to the caller. Cancel and the dismiss request go through close.
    TronConsoleAlertDialog(
        onDismissRequest = close,
        confirmButton = {
            Button(
                onClick = onConfirm,
                shape = AppShape.chip,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) { Text("Confirm & switch on", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            OutlinedButton(onClick = close, shape = AppShape.chip) { Text("Cancel") }
        },
        icon = { Text("⚡", fontSize = 24.sp) },
        title = {
            Text(
                "Activate $featureTitle",
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The caller's description comes first, then the rate box and the closing
                // question.
                Text(
                    text = description,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The half-alpha surfaceVariant sets the rate and terms apart from the
                // description.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShape.card,
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                ) {
                    Column(
                        modifier = Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // rateText is inserted unchanged, so its formatting and currency come from
                        // the caller.
                        Text(
                            "⚡ Pay-As-You-Go Rate: $rateText",
                            color = GreenLight,
                            fontSize = AppTokens.Type.labelMd,
                            fontWeight = FontWeight.Bold,
                        )
                        // The four bullet lines are fixed text and do not change with featureTitle
                        // or rateText.
                        Text("• You pay only for what you use - no monthly plan, no lock-in", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd)
                        Text("• Open features are charged by the minute; one-off actions are charged each time you use them", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd)
                        Text("• Pauses on its own at your rupee limit, so there is never a surprise", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd)
                        Text("• Pause or switch off any time in Settings", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd)
                    }
                }
                // A closing question placed just above the Confirm and Cancel buttons.
                Text(
                    "Do you wish to switch this on?",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        consoleLabel = "Your features",
    )
}
