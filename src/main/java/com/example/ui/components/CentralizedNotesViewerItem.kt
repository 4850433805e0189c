/*
 * Renders one caller entry of a lazy list as a bordered card. The item at the given index is cast
 * to CallerEntity, and a display name and display phone are derived from it. Both are passed, with
 * the callbacks, clipboard and context, to the card content composable.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape
import com.example.util.PhoneNumberNormalizer

private class CentralizedNotesViewerItem(
    private val items: List<Any?>,
    private val onEditNote: (String, CallerEntity, String) -> Unit,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val onCallClick: (String, String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the list holds anything other than a CallerEntity at this
        // index.
        val entity = items[index] as CallerEntity
        // Fall back to the phone number when the name is blank or just repeats the number.
        val displayName = if (entity.name.isNotBlank() && entity.name != entity.phone) {
            entity.name
        } else {
            entity.phone
        }
        val formatted = PhoneNumberNormalizer.formatDisplay(entity.phone)
        // If formatting yields a blank string, the stored phone is shown instead, so a number that
        // cannot be formatted still appears as it was saved.
        val displayPhone = formatted.ifBlank { entity.phone }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.innerPanel,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
            ),
            border = BorderStroke(
                0.8.dp,
                Color(0xFFF59E0B).copy(alpha = 0.35f)
            )
        ) {
            // The callbacks are passed through unchanged, so this class only derives the two
            // display strings.
            CentralizedNotesViewerCardContent(
                displayName = displayName,
                displayPhone = displayPhone,
                onEditNote = onEditNote,
                entity = entity,
                clipboardManager = clipboardManager,
                context = context,
                onCallClick = onCallClick,
            )
        }
    }
}
