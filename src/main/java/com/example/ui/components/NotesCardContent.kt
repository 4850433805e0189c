/*
 * Builds a card body as a composable ColumnScope content lambda: a header row with the name, the
 * phone text and three icon buttons, then a tinted panel that shows the caller's notes. The
 * constructor fixes every input, and each composition of invoke lays them out again. The click
 * handlers come from editNoteAction, copyNumberAction and callAction. Each handler is remembered
 * on the inputs it captures.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape

/**
 * Implements the composable function type itself, so an instance can be passed wherever a
 * ColumnScope content lambda is expected.
 */
internal class NotesCardContent(
    private val displayName: String,
    private val formattedPhone: String,
    private val onEditNote: (String, String, String) -> Unit,
    private val caller: CallerEntity,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val onCallClick: (String, String) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scaffoldScope: ColumnScope) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this column the width left after the button row is measured, so
                // the buttons keep their place.
                Column(Modifier.weight(1f)) {
                    // A name longer than one line is cut with an ellipsis, while the phone text
                    // has no line limit and may wrap.
                    Text(displayName, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(formattedPhone, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // remember keyed on onEditNote and caller returns the same click lambda across
                // recompositions until either key changes, and then builds a new one.
                IconButton(onClick = remember(onEditNote, caller) { editNoteAction(onEditNote, caller) }, modifier = Modifier.size(48.dp)) { editIcon() }
                IconButton(onClick = remember(clipboardManager, caller, context) { copyNumberAction(clipboardManager, caller, context) }, modifier = Modifier.size(48.dp)) { copyIcon() }
                IconButton(onClick = remember(onCallClick, caller) { callAction(onCallClick, caller) }, modifier = Modifier.size(48.dp)) { phoneIcon() }
            }
            }
            Spacer(Modifier.height(8.dp))
            val innerPanelShape = AppShape.innerPanel
            // At 0.6 alpha the panel background lets part of the surface beneath it show through.
            val innerPanelBackground = Color(0xFFFEF3C7).copy(alpha = 0.6f)
            val innerPanelBorder = BorderStroke(0.6.dp, Color(0xFFF59E0B).copy(alpha = 0.4f))
            Surface(modifier = Modifier.fillMaxWidth(), shape = innerPanelShape, color = innerPanelBackground, border = innerPanelBorder) {
                // notesDetails gets only caller, so the panel's contents depend on nothing else.
                notesDetails(caller)
            }
        }
    }
}
