/*
 * Renders a row of pill-shaped action chips for one vault file inside a FlowRow. Three contact
 * chips appear only for files filed under a phone number, while the open, edit-notes and delete
 * chips always appear. Each chip fires a long-press haptic before it acts. The contact and open
 * chips start outside activities through the passed Context and show a toast if that fails. The
 * edit-notes and delete chips only write into MutableState objects the caller owns, and leave any
 * dialog or removal to the caller.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.example.ui.theme.AppShape
import com.example.ui.theme.BusinessTeal
import com.example.ui.theme.GreenContainerLight
import com.example.ui.theme.GreenLight
import com.example.util.ContactDocumentVaultManager

/**
 * As a FlowRowScope extension it can only be called inside a FlowRow, which wraps the chips it
 * emits. Each chip is a sibling, so hiding the contact chips simply drops them from the row.
 */
@Composable
fun FlowRowScope.FileActionButtons(
    file: ContactDocumentVaultManager.ContactVaultFile,
    onOpenClientProfile: (String, String) -> Unit,
    haptic: HapticFeedback,
    context: Context,
    editingFileNotes: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
    newNotesText: MutableState<String>,
    fileToDelete: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
) {
    // Contact actions only apply to files filed under a real phone number, not the shared drive bucket
    val isPhoneNumber = file.phone.any { it.isDigit() } && !file.phone.equals("Business_Drive", ignoreCase = true)
    // A phone such as "+1 (555) 010-0199" passes because it holds a digit. "Business_Drive" in any
    // letter case, or a value with no digit at all, hides all three contact chips.
    if (isPhoneNumber) {
        Surface(
            modifier = Modifier.clickable {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // Passes name and phone to the caller's callback in that order, which must match
                // the order the callback expects.
                onOpenClientProfile(file.clientName, file.phone)
            },
            shape = AppShape.pill,
            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f),
            border = androidx.compose.foundation.BorderStroke(0.6.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)),
        ) {
            Text(
                "\uD83D\uDC64 Client Profile",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }
    }

    if (isPhoneNumber) {
        Surface(
            modifier = Modifier.clickable {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // Keeps only digits and plus signs, so "+1 (555) 010-0199" becomes "+15550100199".
                // The plus is stripped again before the digits are counted.
                val cleaned = file.phone.filter { it.isDigit() || it == '+' }
                val enteredDigits = cleaned.replace("+", "").length
                val intent: android.content.Intent
                // Exactly ten digits, with or without a plus, takes the smsto route pinned to a
                // single app package. Any other count, fewer or more than ten, builds a web link
                // instead.
                if (enteredDigits == 10) {
                    intent = android.content.Intent(
                        android.content.Intent.ACTION_SENDTO,
                        android.net.Uri.parse("smsto:$cleaned")
                    ).apply {
                        `package` = "com.whatsapp"
                        putExtra("sms_body", "Hi ${file.clientName},\nAapka document \"${file.fileName}\" taiyar hai. Please isse PIN lagakar save kar lein.")
                    }
                    // startActivity throws ActivityNotFoundException when no installed activity in
                    // the pinned package handles smsto. The catch turns any exception into a short
                    // toast instead of a crash.
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        android.widget.Toast.makeText(context, "WhatsApp is not installed on this phone", android.widget.Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Numbers without a country code get the default one prepended
                    val waPhone = cleaned.replace("+", "")
                    // Only lengths above ten are kept as they are, so "15550100199" (11 digits)
                    // stays. A nine-digit "555010019" becomes "91555010019". Ten never reaches
                    // here because the first branch took it, and at least one digit is always
                    // present because isPhoneNumber required one.
                    val fallbackNum = if (waPhone.length > 10) waPhone else "91$waPhone"
                    // Uri.encode percent-encodes the greeting, including the newline and the
                    // quotes around the file name, so it travels intact as the text query
                    // parameter.
                    val message = android.net.Uri.encode("Hi ${file.clientName},\nAapka document \"${file.fileName}\" taiyar hai. Please check karein.")
                    val doc = "https://wa.me/$fallbackNum?text=$message"
                    intent = android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse(doc)
                    )
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        android.widget.Toast.makeText(context, "Could not launch WhatsApp link", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            },
            shape = AppShape.pill,
            color = GreenContainerLight,
            border = androidx.compose.foundation.BorderStroke(0.6.dp, GreenLight.copy(alpha = 0.5f)),
        ) {
            Text(
                "\uD83D\uDCF1 WhatsApp",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
                color = GreenLight,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }
    }

    if (isPhoneNumber) {
        Surface(
            modifier = Modifier.clickable {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                val cleaned = file.phone.filter { it.isDigit() || it == '+' }
                val intent = android.content.Intent(
                    android.content.Intent.ACTION_SENDTO,
                    android.net.Uri.parse("smsto:$cleaned")
                ).apply {
                    // Unlike the chip above, this route never checks the digit count. The cleaned
                    // number, plus sign included, goes straight into the smsto URI for the pinned
                    // package.
                    `package` = "com.google.android.apps.messaging"
                    putExtra("sms_body", "Hi ${file.clientName},\nAapka document \"${file.fileName}\" taiyar hai. Please isse PIN lagakar save kar lein.")
                }
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    android.widget.Toast.makeText(context, "Google Messages not installed", android.widget.Toast.LENGTH_SHORT).show()
                }
            },
            shape = AppShape.pill,
            color = BusinessTeal.copy(alpha = 0.15f),
            border = androidx.compose.foundation.BorderStroke(0.6.dp, BusinessTeal.copy(alpha = 0.5f)),
        ) {
            Text(
                "\uD83D\uDCAC SMS",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
                color = BusinessTeal,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }
    }

    Surface(
        modifier = Modifier.clickable {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            try {
                // Everything from parsing the stored URI string to starting the chooser sits in
                // one try, so any exception along the way ends in the same toast.
                val uri = file.uriString.toUri()
                val mimeType = file.mimeType
                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                    data = uri
                    // setDataAndType replaces the data set on the line above and attaches the MIME
                    // type, so apps are matched on both.
                    setDataAndType(uri, mimeType)
                    // NEW_TASK lets startActivity be called from a non-Activity Context. The
                    // read-grant flag lets the chosen app read the content URI.
                    flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                context.startActivity(
                    android.content.Intent.createChooser(intent, "Open file with...")
                )
            } catch (e: Exception) {
                android.widget.Toast.makeText(context, "Unable to open file.", android.widget.Toast.LENGTH_SHORT).show()
            }
        },
        shape = AppShape.pill,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
        border = androidx.compose.foundation.BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
    ) {
        Text(
            "\uD83D\uDCC2 Open",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }

    Surface(
        modifier = Modifier.clickable {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // Sets the file first, then fills the text field with that file's current notes.
            // Whatever the caller shows for editing therefore starts from the saved value rather
            // than an earlier file's text.
            editingFileNotes.value = file
            newNotesText.value = file.customNotes
        },
        shape = AppShape.pill,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
        border = androidx.compose.foundation.BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
    ) {
        Text(
            "\uD83D\uDCDD Edit Notes",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }

    Surface(
        modifier = Modifier.clickable {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // Only marks the file; no deletion or confirmation happens in this composable.
            fileToDelete.value = file
        },
        shape = AppShape.pill,
        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f),
        border = androidx.compose.foundation.BorderStroke(0.6.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.4f)),
    ) {
        Text(
            "\uD83D\uDDD1 Delete",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}
