/*
 * Builds the card that asks the user to grant access to the WhatsApp or WhatsApp Business status
 * folder. It renders either with the Tron neon components or with plain Material 3 widgets. Every
 * label and the launch target follow one shared Boolean state, so flipping it rewrites the texts
 * and changes which starting folder the picker receives. The caller owns the activity result
 * launcher, so the returned URI is handled wherever that launcher was registered.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonButton
import com.example.ui.components.TronNeonText
import com.example.ui.theme.fluid
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.util.WhatsAppStatusManager

/**
 * Writes the given string straight into the supplied state holder, so every composable reading
 * that state recomposes. Nothing is trimmed or checked, so an empty string is stored as is.
 */
private fun updateFolderName(s: String, state: MutableState<String>) {
    state.value = s
}

// CARD CONTENT (Shared for Neon and Material Modes)
@Composable
private fun ColumnScope.CardContent(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<android.net.Uri?, android.net.Uri?>,
    accent: Color,
    buttonColor: Color,
    useNeon: Boolean,
    isBusinessSelectedState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Lays the card out with a fixed 20dp padding and horizontally centered children, whichever
    // mode is active.
    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The circular badge is a 60dp surface tinted with the accent at 15% alpha, behind a 30dp
        // folder icon drawn in the full accent color.
        Surface(
            modifier = Modifier.size(60.dp),
            shape = CircleShape,
            color = accent.copy(alpha = 0.15f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                TronIcon(Icons.Default.FolderOpen, null, Modifier.size(30.dp), accent)
            }
        }
        
        Spacer(Modifier.height(12.dp))
        
        // Neon mode does not use the accent parameter for the title; it always draws it with the
        // fixed tron gold colors.
        if (useNeon) {
            TronNeonText(
                text = if (isBusinessSelectedState.value) "Grant WhatsApp Business Folder Permission" else "Grant WhatsApp Folder Permission",
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = fluid(15.sp),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                ),
                modifier = Modifier.fillMaxWidth(),
                textColor = tronGold,
                borderColor = tronGoldBright,
                glowRadius = 10.dp
            )
        } else {
            Text(
                text = if (isBusinessSelectedState.value) "Grant WhatsApp Business Folder Permission" else "Grant WhatsApp Folder Permission",
                fontSize = fluid(15.sp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        
        Spacer(Modifier.height(6.dp))
        // Reading the state's value during composition subscribes this text to it. The app name in
        // the instructions therefore switches as soon as the business selection changes.
        Text(
            text = "Android requires 1-time folder permission to view and auto-save statuses from ${if (isBusinessSelectedState.value) "WhatsApp Business" else "WhatsApp"}.\n\n" +
                   "1. Tap the button below\n" +
                   "2. Tap 'Use this folder'\n" +
                   "3. Tap 'Allow'",
            fontSize = fluid(12.sp),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 16.sp
        )

        Spacer(Modifier.height(16.dp))

        if (useNeon) {
            // The state is read inside the click lambda, so the launch uses the selection at the
            // moment of the tap, not when the card was composed. With business selected, for
            // example, the launcher receives getInitialFolderUri(true).
            TronNeonButton(
                text = if (isBusinessSelectedState.value) "Grant Business Access" else "Grant WhatsApp Access",
                onClick = { launcher.launch(WhatsAppStatusManager.getInitialFolderUri(isBusinessSelectedState.value)) },
                modifier = Modifier.fillMaxWidth(),
                neonColor = tronGold,
                icon = Icons.Default.LockOpen
            )
        } else {
            // Only Material mode uses buttonColor. Its label spells out "WhatsApp Business", while
            // the neon label shortens it to "Business".
            Button(
                onClick = { launcher.launch(WhatsAppStatusManager.getInitialFolderUri(isBusinessSelectedState.value)) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = buttonColor),
                shape = RoundedCornerShape(12.dp)
            ) {
                TronIcon(Icons.Default.LockOpen, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (isBusinessSelectedState.value) "Grant WhatsApp Business Access" else "Grant WhatsApp Access",
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
