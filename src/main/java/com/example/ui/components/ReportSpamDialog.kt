/*
 * The spam-report form: the number (prefilled when the report starts from a call), an optional
 * caller or business name, what kind of spam it was and a free note. "Submit Report" hands all of
 * it to onSubmit, in the order WhoCallerRepository.reportSpam takes it, and closes; "Cancel" and a
 * tap outside close without reporting.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.AppShape
import com.example.util.SpamCategoryTaxonomy

/** Test tags on the form's fields. */
const val REPORT_SPAM_PHONE_TAG = "report_spam_phone"
const val REPORT_SPAM_NAME_TAG = "report_spam_name"
const val REPORT_SPAM_DETAILS_TAG = "report_spam_details"

/** The kinds offered, as SpamCategoryTaxonomy ids; the first is picked until the user changes it. */
private val REPORT_SPAM_CATEGORY_IDS = listOf("spam", "scam", "financial_fraud", "telemarketer", "robocall", "loan_scam")

/**
 * Spam report for [initialPhone] (editable) and [initialName]. [onSubmit] receives the trimmed
 * phone, the name (null when left empty), the chosen kind's display name and the note (null when
 * empty); the dialog then closes through [onDismiss].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportSpamDialog(
    initialPhone: String = "",
    initialName: String = "",
    onDismiss: () -> Unit,
    onSubmit: (phone: String, callerName: String?, category: String, comment: String?) -> Unit,
) {
    val pieces = ComposableSingletonsReportSpamDialogKt
    val phone = remember { mutableStateOf(initialPhone) }
    val name = remember { mutableStateOf(initialName) }
    val details = remember { mutableStateOf("") }
    val categoryId = remember { mutableStateOf(REPORT_SPAM_CATEGORY_IDS.first()) }
    // The same seven-digit guard the caller profile uses for a reachable number.
    val canSubmit = CallerProfileActions.canReach(phone.value)

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(
                Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Report Spam",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    IconButton(onClick = onDismiss, content = pieces.closeIcon)
                }
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { phone.value = it },
                    label = pieces.phoneNumberLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag(REPORT_SPAM_PHONE_TAG),
                )
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = pieces.callerNameLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag(REPORT_SPAM_NAME_TAG),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    REPORT_SPAM_CATEGORY_IDS.forEach { id ->
                        val label = SpamCategoryTaxonomy.displayNameOf(id) ?: id
                        FilterChip(
                            selected = categoryId.value == id,
                            onClick = { categoryId.value = id },
                            label = { Text(label) },
                        )
                    }
                }
                OutlinedTextField(
                    value = details.value,
                    onValueChange = { details.value = it },
                    label = pieces.detailsLabel,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth().testTag(REPORT_SPAM_DETAILS_TAG),
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss, content = pieces.cancelLabel)
                    Button(
                        enabled = canSubmit,
                        onClick = {
                            onSubmit(
                                phone.value.trim(),
                                name.value.trim().ifEmpty { null },
                                SpamCategoryTaxonomy.displayNameOf(categoryId.value) ?: categoryId.value,
                                details.value.trim().ifEmpty { null },
                            )
                            onDismiss()
                        },
                        content = pieces.submitReportLabel,
                    )
                }
            }
        }
    }
}
