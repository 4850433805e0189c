/*
 * Holds three parameterless composable values, each rendering one dialog with fixed sample inputs
 * and no-op callbacks, so the dialogs can be shown without live data or actions.
 */
package com.example.ui.previews.design

import androidx.compose.runtime.Composable
import com.example.ui.components.AddContactDialog
import com.example.ui.components.ContactEditorDialog
import com.example.ui.components.SuggestNameDialog
import com.example.ui.previews.PreviewFixtures

/**
 * Composable content for the dialog previews: add contact, contact editor and suggest name.
 */
internal object ComposableSingletonsDialogPreviews {
    /**
     * Shows the add-contact dialog with a sample number, a detected name and two tags; onSave
     * ignores its four arguments.
     */
    val addContactDialogPreview: @Composable () -> Unit = @Composable {
        AddContactDialog(
            defaultPhone = "+15555550100",
            defaultName = "Alex Sample",
            availableTags = setOf("Family", "Work"),
            onDismiss = { },
            onSave = { _, _, _, _ -> },
        )
    }

    /**
     * PreviewFixtures.sampleCallers must be non-empty here, or first() throws
     * NoSuchElementException.
     */
    val contactEditorDialogPreview: @Composable () -> Unit = @Composable {
        // The remaining optional parameters keep their defaults.
        ContactEditorDialog(
            entity = PreviewFixtures.sampleCallers.first(),
            onDismiss = { },
            onSave = { _, _, _, _ -> },
            onDelete = { _ -> },
        )
    }

    /**
     * Shows the name-suggestion dialog with another sample number; accepting or dismissing does
     * nothing.
     */
    val suggestNameDialogPreview: @Composable () -> Unit = @Composable {
        SuggestNameDialog(
            phone = "+15555550103",
            name = "Alex Sample",
            onDismiss = { },
            onConfirm = { _, _ -> },
        )
    }
}
