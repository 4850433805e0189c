/*
 * Renders the contact dialogs (adding a number, editing a contact, suggesting a name) as Compose
 * previews under PreviewTheme. Each preview uses no-op callbacks and a 360 dp wide frame, and the
 * editor's frame is taller.
 */
package com.example.ui.previews.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.components.AddContactDialog
import com.example.ui.components.ContactEditorDialog
import com.example.ui.components.SuggestNameDialog

@Preview(name = "01-dialog-add-contact", widthDp = 360, heightDp = 360)
@Composable
fun DialogAddContactPreview() = PreviewTheme {
    AddContactDialog(
        defaultPhone = "(555) 123-4567",
        onDismiss = {},
        onSave = { _, _, _, _ -> },
    )
}

@Preview(name = "02-dialog-contact-editor", widthDp = 360, heightDp = 520)
@Composable
fun DialogContactEditorPreview() = PreviewTheme {
    ContactEditorDialog(
        entity = null,
        onSave = { _, _, _, _ -> },
        onDismiss = {},
    )
}

@Preview(name = "03-dialog-suggest-name", widthDp = 360, heightDp = 360)
@Composable
fun DialogSuggestNamePreview() = PreviewTheme {
    SuggestNameDialog(
        phone = "(555) 123-4567",
        onConfirm = { _, _ -> },
        onDismiss = {},
    )
}
