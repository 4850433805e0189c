/*
 * Renders the leading icon, the folder-picker launch and the Save and Share buttons of a status
 * list. One Boolean state, read through isBusinessSelected, picks both the icon and the starting
 * folder, so the two stay in step when it changes. A second state holds the file names already
 * saved. A successful save reads that set and replaces it with a larger one. Sharing hands the
 * media straight to WhatsAppStatusManager and changes no state.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronConsoleNotifier
import com.example.util.WhatsAppStatusManager

// This file shows part of the screen's top-level functions: the leading icon of a status row,
// the folder picker action, and the save and share buttons of a status item.
// Members used here, declared in other parts:
//   fun isBusinessSelected(state: MutableState<Boolean>): Boolean
//   fun savedStatusSet(state: MutableState<Set<String>>): Set<String>
//   fun markStatusSaved(state: MutableState<Set<String>>, set: Set<String>)

@Composable
private fun StatusSaverLeadingIcon(showPulse: Boolean, tint: Color, state: MutableState<Boolean>) {
    Box(contentAlignment = Alignment.Center) {
        // When showPulse is true, the pulse replaces the icon entirely and the business flag is
        // not read at all.
        if (showPulse) {
                com.example.ui.components.TronPulseIndicator(
                    modifier = Modifier.size(30.dp),
                    coreColor = com.example.ui.theme.tronGold,
                )
            } else {
                // The icon comes from the same Boolean state that FolderPickerAction uses. A
                // change to that state swaps the icon and the initial folder together.
                com.example.ui.components.TronIcon(
                    imageVector = if (isBusinessSelected(state)) Icons.Default.BusinessCenter
                                  else Icons.AutoMirrored.Filled.Message,
                    contentDescription = null,
                    tint = tint,
                    modifier = Modifier.size(32.dp),
                )
            }
    }
}

/**
 * Not composable, so it can be called from a click handler; the caller must have registered the
 * launcher already. The URI from getInitialFolderUri is only the launch input, and the picked
 * result arrives in the launcher's own callback.
 */
private fun FolderPickerAction(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Uri?, Uri?>, state: MutableState<Boolean>) {
    launcher.launch(WhatsAppStatusManager.getInitialFolderUri(isBusinessSelected(state)))
}

@Composable
private fun StatusMediaActions(context: Context, media: WhatsAppStatusManager.StatusMedia, tint: Color, state: MutableState<Set<String>>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = {
                val ok = WhatsAppStatusManager.saveStatusToGallery(context, media)
                if (ok) {
                    // Builds a new set rather than mutating the old one. For example, {"a.jpg"} +
                    // "b.mp4" gives {"a.jpg", "b.mp4"}, and a name already present leaves the set
                    // equal. This runs only on success, so a failed save never marks an item.
                    markStatusSaved(state, savedStatusSet(state) + media.fileName)
                    TronConsoleNotifier.notify(
                        context,
                        "✅ Status saved to Gallery (Pictures/WhoCaller Statuses)"
                    )
                } else {
                    TronConsoleNotifier.notify(context, "❌ Failed to save")
                }
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = tint,
            ),
        ) {
            // Color.Unspecified applies no tint, so the icon draws with the vector's own colors,
            // not the button's content color.
            Icon(Icons.Default.Download, contentDescription = null, tint = Color.Unspecified)
            Spacer(modifier = Modifier.width(6.dp))
            Text("Save", fontWeight = FontWeight.SemiBold)
        }

        Button(
            onClick = {
                WhatsAppStatusManager.shareStatus(context, media)
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            Icon(Icons.Default.Share, contentDescription = null, tint = Color.Unspecified)
            Spacer(modifier = Modifier.width(6.dp))
            Text("Share", fontWeight = FontWeight.SemiBold)
        }
    }
}
